/*
 * Mutable options for one search run: term, date filter and flags. Cache-time validation and
 * empty-filter use default to off, and the result filter and limit info default to null.
 */
package zalmerio.eye.search;

import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.common.eventlimit.SearchLimitInfo;

@Getter
@Setter
public class SearchRunnerQuery {
    protected String searchTerm;
    protected DateFilter timeFilter;
    protected boolean validateCacheTimes = false;
    protected String searchResultFilter = null;
    protected boolean useEmptyFilter = false;
    protected SearchLimitInfo searchLimitInfo = null;
}
