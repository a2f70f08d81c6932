/*
 * A plain bean of boolean flags grouped by area: search request, view, plus panel, search and
 * chart, and data. Lombok generates getters and setters, and there is no logic here. Callers set
 * the flags they need and readers act on each one independently. Every flag starts false except
 * the color-marking one.
 */
package zalmerio.eye.search.ui;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Flags telling which parts of the search UI state need to be updated.
 */
@Getter
@Setter
public class SearchUIStateRequest implements Serializable {

    /**
     * A fixed serialVersionUID lets serialized instances stay readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 6351506656818722917L;

    private boolean needToUpdateSearchRequestState;
    private boolean needToUpdateFixedIntervalName;
    private boolean needToUpdateSearchHistoryJsp;

    private boolean needToUpdateViewState;

    private boolean needToUpdateDisplaySearchPlusViewState;
    private boolean needToUpdateViewTypeViewState;
    private boolean needToUpdateViewGroupTypeViewState;
    private boolean needToUpdateOptionsGroupsViewState;
    /**
     * Resetting the options groups has its own flag, separate from updating them, so a request can
     * ask for either one or both.
     */
    private boolean needToResetOptionsGroupsViewState;

    private boolean needToUpdatePlusState;
    private boolean needToUpdatePlusFiltersState;
    private boolean needToUpdatePlusSourcesState;
    private boolean needToUpdatePlusAnalyticsState;
    private boolean needToUpdatePlusColumnsState;

    private boolean needToUpdateSearchState;
    private boolean needToUpdateSearchJspState;
    private boolean needToUpdateSearchChartState;
    private boolean needToCreateChart;
    /**
     * hasZoomAction sits among the chart flags but is set on its own, independently of
     * needToCreateChart.
     */
    private boolean hasZoomAction;

    private boolean needToUpdateDataState;
    private boolean needToUpdateDashboardAnalysisActiveViewState;
    private boolean needToUpdateAllEventsCollapsedViewState;
    /**
     * This is the only flag that defaults to true, so a new request asks for a color-marking
     * update unless a caller clears it.
     */
    private boolean needToUpdateColorMarkingViewState = true;
}
