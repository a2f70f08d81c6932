package zalmerio.eye.data.index.adapters.defaultadapter;

import zalmerio.eye.data.index.SearchResult;

/** What an index search found in one log: the records it matched with their scores. */
public class LogSearchResult implements SearchResult
{
	private static final long serialVersionUID = 1L;

	/** The result of a log in which the search matched nothing. */
	public static final LogSearchResult EMPTY_LOG_SEARCH_RESULT = new LogSearchResult(null, new DocScores());

	protected final String logId;
	protected final DocScores docScores;

	public LogSearchResult(String logId, DocScores docScores)
	{
		this.logId = logId;
		// Null becomes empty scores, so isEmpty and getDocScores never meet null.
		this.docScores = docScores == null ? new DocScores() : docScores;
	}

	public String getLogId()
	{
		return logId;
	}

	public DocScores getDocScores()
	{
		return docScores;
	}

	/** True when the search matched no record of the log. */
	public boolean isEmpty()
	{
		return docScores.isEmpty();
	}

	/** Adds the records another result (a later part of the same log's search) matched. */
	public void addLogSearchResult(LogSearchResult result)
	{
		// Adding a result to itself is skipped; each record keeps its best score.
		if(result != null && result != this) docScores.addAll(result.docScores);
	}
}
