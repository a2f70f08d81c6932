package zalmerio.eye.data.linear;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.log.LogRecord;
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
		setSearchResults(searchResults);
	}

	/** Up to count records after the position, in the log's order. */
	public default List<Record> next(int count) throws Exception
	{
		List<Record> result = new ArrayList<>();
		LogRecord record;
		while(result.size() < count && (record = getLinearRecordBuilder().next()) != null) result.add(record);
		return result;
	}

	/** Up to count records before the position, in the log's order. */
	public default List<Record> prev(int count) throws Exception
	{
		List<Record> result = new ArrayList<>();
		LogRecord record;
		while(result.size() < count && (record = getLinearRecordBuilder().prev()) != null) result.add(record);
		Collections.reverse(result);
		return result;
	}
}
