/*
 * Holds the display state for one search result: the record rendered as HTML in full and short
 * forms, each with and without analytics, plus a date string, a risk level and the long, collapsed
 * and dashboard-analysis flags. Lombok generates the accessors, clone gives a shallow copy, and
 * clearRecordDisplayHtml drops the rendered HTML while keeping the rest.
 */
package zalmerio.eye.search.ui;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SearchResultUIData implements Cloneable, Serializable {

    private static final long serialVersionUID = 2602063635185444741L;

    protected String recordDisplayHtml;
    protected String recordDisplayHtmlWithoutAnalytics;
    protected String recordDisplayHtmlShort;
    protected String recordDisplayHtmlShortWithoutAnalytics;
    protected String recordsDateStr;
    protected int riskLevel;

    /**
     * A new result starts as not long and collapsed.
     */
    protected boolean longRecord = false;
    protected boolean collapsed = true;

    protected boolean containsDashboardAnalysis = false;

    public Object clone() {
        SearchResultUIData result = null;
        try {
            // The class implements Cloneable, so Object.clone copies every field, and the copy
            // shares the same String instances.
            result = (SearchResultUIData)super.clone();
        } catch( Exception exception ) {
        }
        return result;
    }

    /**
     * Only the four HTML renderings are reset, and the date, risk level and flags stay as they
     * were.
     */
    public void clearRecordDisplayHtml() {
        recordDisplayHtml = null;
        recordDisplayHtmlWithoutAnalytics = null;
        recordDisplayHtmlShort = null;
        recordDisplayHtmlShortWithoutAnalytics = null;
    }
}
