package zalmerio.eye.data.linear;

import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.util.search.SearchTerm;

/** Builds the records of a log from a single-record builder. */
public interface LinearRecordsBuilder
{
	public LinearRecordBuilder getLinearRecordBuilder();

	/** The records an index search matched in the log, null when none were given. */
	public LogSearchResults getSearchResults();

	public void setSearchResults(LogSearchResults searchResults);

	/** Gives the records the index search of the logs matched (null: none), which a log that forces their use reads only. */
	public default void updateSearchResults(String[] lbmIds, SearchTerm searchTerm, LogSearchResults searchResults, boolean isAscend)
	{
		// The default ignores the log ids, search term and order, and only stores the results.
		setSearchResults(searchResults);
	}
}
