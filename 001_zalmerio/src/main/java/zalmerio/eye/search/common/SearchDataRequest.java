package zalmerio.eye.search.common;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.search.common.eventlimit.SearchLimitInfo;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.shredder.models.ExternalSearchDataModel;
import zalmerio.eye.site.UserContext;

/**
 * A search as the search engine runs it: its query, the user, the index time step and whether the events are
 * limited; the time range (ms, 0 or less for none; a live search starts at the live start time), who runs it (the
 * execute mode), and how: from the global cache, over an earlier run's results, with the logs that matched nothing.
 */
@Getter
@Setter
public class SearchDataRequest
{
	/**
	 * The modes look like bit values, but isMonitor compares with ==, so a combined value such as
	 * 5 is not a monitor.
	 */
	public static final int EXECUTE_MODE_SEARCH = 1;
	public static final int EXECUTE_MODE_GADGET = 2;
	public static final int EXECUTE_MODE_MONITOR = 4;

	protected String query;
	protected UserContext userContext;
	protected long step;
	protected boolean eventLimitApplied;
	protected SearchLimitInfo searchLimitInfo;
	protected ComplexSearchQuery complexQuery;
	/**
	 * startTime and endTime stay -1 (no bound) unless set; 0 or less means no bound.
	 */
	protected long startTime = -1;
	protected long endTime = -1;
	protected long liveStartTime = -1;
	protected int executeMode = EXECUTE_MODE_SEARCH;
	protected boolean timeFrameMonitor;
	protected boolean globalCache;
	protected boolean addEmptyLogs;
	protected boolean needOriginalData;
	/**
	 * The execute mode compared by isExecuteMode in SearchResultDataModel comes from this field.
	 */
	protected boolean useSearchEngineResultsOnly;
	protected ExternalSearchDataModel externalDataModel;
	/**
	 * Null when there is no earlier run to reuse.
	 */
	protected SearchCacheRepository cacheRep;
	/** Where the search may keep its large results on disk. */
	protected File repository;

	public boolean isMonitor()
	{
		// True only for exactly EXECUTE_MODE_MONITOR.
		return executeMode == EXECUTE_MODE_MONITOR;
	}

	/** The event limit cut the time range (the limit's end time comes before the request's). */
	public boolean isEventLimitAppliedAndTruncated()
	{
		return eventLimitApplied && searchLimitInfo != null && searchLimitInfo.getEndTime() > 0;
	}
}
