package zalmerio.eye.search.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.DocScores;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.search.SearchResultLogInfo;

/**
 * What the index search of a request found: the logs to read, per log the search string, the search run and the
 * records matched; the number of events matched (-1 unknown), the end time the index stopped at when it overflowed
 * (-1 none), and the logs that are being re-indexed.
 */
@Getter
@Setter
public class IndexSearchResults implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The empty defaults make lookups on a new object return null or false rather than throw.
	 */
	protected String[] logsIds = new String[0];
	protected HashMap<String, SearchResultLogInfo> logsInfo = new HashMap<>();
	protected HashMap<String, LogSearchInfo> logsSearchInfo = new HashMap<>();
	protected HashMap<String, SearchResult> searchResults = new HashMap<>();
	protected long numberOfEventsMatched = -1;
	protected long overflowEndTime = -1;
	protected HashSet<String> reindexLogs = new HashSet<>();

	public SearchResultLogInfo getLogInfo(String logId)
	{
		return logsInfo.get(logId);
	}

	public LogSearchInfo getLogSearchInfo(String logId)
	{
		return logsSearchInfo.get(logId);
	}

	public SearchResult getSearchResult(String logId)
	{
		return searchResults.get(logId);
	}

	/** The records the index matched in the log with their scores, null when the log has no index result. */
	public DocScores getLogDocScores(String logId)
	{
		SearchResult result = getSearchResult(logId);
		// Only a LogSearchResult carries doc scores. Other SearchResult kinds and logs without a
		// result give null.
		return result instanceof LogSearchResult ? ((LogSearchResult) result).getDocScores() : null;
	}

	public boolean isLogReindex(String logId)
	{
		// Logs not listed, including a null id, give false.
		return reindexLogs.contains(logId);
	}
}
