package zalmerio.eye.search.data.impl.records;

import java.util.Comparator;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.search.ui.SearchResultRecord;

/**
 * Orders the next record of each searched log: by record date, oldest first when going forward, newest first when
 * going backward. A log with no record left (or none at all) goes last; a record without a date goes first or last
 * (before the logs with no record) as sortNoDateFirst says.
 */
@Getter
@Setter
public class SearchResultRecordsComparator implements Comparator<SearchResultRecord>
{
	protected boolean forward = true;
	protected boolean sortNoDateFirst = true;

	@Override
	public int compare(SearchResultRecord r1, SearchResultRecord r2)
	{
		int rank1 = rank(r1), rank2 = rank(r2);
		// Rank alone decides when the ranks differ, or when both records are undated or have no
		// record; getRecordDate is compared only when both are dated.
		if(rank1 != rank2 || rank1 != 1)
			return Integer.compare(rank1, rank2);
		int result = r1.getRecordDate().compareTo(r2.getRecordDate());
		// Backward searches flip the date order, so the newest record comes first.
		return forward ? result : -result;
	}

	/** 0: no date, first; 1: dated; 2: no date, last; 3: no record. */
	protected int rank(SearchResultRecord r)
	{
		if(r == null || r.getRecord() == null)
			return 3;
		if(r.getRecordDate() == null)
			return sortNoDateFirst ? 0 : 2;
		return 1;
	}
}
