package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;

/** Turns what the index search matched in a log into the search results its records are read by. */
public class DefaultSearcherHelper
{
	/**
	 * The records the doc scores name, ordered by their place in the log (ascending or descending, by the log's data
	 * source); null when the log has no data source.
	 */
	@SuppressWarnings("unchecked")
	public static LogSearchResults createLogSearchResults(LogBrowsingManager lbm, DocScores docScores, LogSearchInfo searchInfo, boolean isAscend)
	{
		LinearDataBuilder ldb = lbm == null ? null : lbm.getLinearDataBuilder();
		LinearDataSource lds = ldb == null ? null : ldb.getLinearDataSource();
		// A log with no single data source (a merged log) or no scores gives null, not empty
		// results.
		if(lds == null || docScores == null) return null;
		// Copied, so sorting leaves the scores' own order as it was.
		List<DataReference> refs = new ArrayList<>(docScores.getDocs());
		Comparator<DataReference> comparator = lds.getDataRefComparator();
		// Without a comparator the refs keep the order the docs were first added, whatever
		// isAscend says.
		if(comparator != null) refs.sort(isAscend ? comparator : comparator.reversed());
		return new LogSearchResults(lbm.getId(), refs, isAscend, searchInfo);
	}
}
