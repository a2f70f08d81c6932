/*
 * Bundles the inputs of a search model request: user context, query text, fixed intervals, and
 * start and end times. It adds flags for cache-time checks, saved-search activation, custom-date
 * rounding and the saved display query, plus an optional model prepared in advance, a requester
 * type that defaults to 0, and a drill-down owner id.
 */
package zalmerio.eye.search.ui;

import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.site.UserContext;

@Setter
@Getter
public class SearchModelRequest {
	protected UserContext userContext;
	protected String searchQuery;
	protected String fixedInterval;
	protected String fixedIntervalForCacheSearch;
	protected long startTime;
	protected long endTime;
	protected boolean validateCacheTimes = false;
	protected boolean isSavedSearchActivation;
	protected boolean roundCustomDates = false;
	protected SearchResultDataModel preparedInAdvance = null;
	protected int requesterType = 0;
	protected String drillDownOwnerId;
	protected boolean useSavedSearchDisplayQuery;
}
