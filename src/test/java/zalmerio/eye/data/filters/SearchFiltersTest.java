/*
 * Adds a transient filter collection to a five-record log and checks which records are read
 * through it, from the start, from the end and backwards. Changing the date range later takes
 * effect on the next read. With filters switched off all records come back, and when index results
 * are forced only the records they name are read, in file order.
 */
package zalmerio.eye.data.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogCatalogueTest;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcherHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.DocScores;
import zalmerio.eye.data.log.LogRecord;

/** The transient filters a search adds to a log (a time range and the terms of its query, all to hold) and the index results it forces. */
class SearchFiltersTest
{
	@BeforeAll
	static void root()
	{
		TestRoot.init();
	}

	static List<String> messages(RecordsMaskTableModel model)
	{
		List<String> result = new ArrayList<>();
		for(int i = 0; i < model.getRowCount(); i++) result.add((String)model.getValueAt(i, 2));
		return result;
	}

	@Test
	void transientSearchFiltersAndForcedIndexResultsLimitTheRecordsRead() throws Exception
	{
		LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserFromFile(LogCatalogueTest.defineLog("filtersLog", "f.log",
				"2026-01-01 10:00:00 [ERROR] disk full on sda", "2026-01-01 10:00:02 [INFO] Disk check", "2026-01-01 10:00:04 [ERROR] disk FULL on sdb",
				"2026-01-01 10:00:06 [ERROR] full disk on sdc", "2026-01-01 10:00:08 [ERROR] disk full on sdd"));
		FilterCollection search = new FilterCollection();
		search.setName("Search portal filter");
		search.setTransientFilter(true);
		DateFilter range = new DateFilter();
		// 1767261602000 and 1767261606000 ms are 10:00:02 and 10:00:06 UTC, the times of the
		// second and fourth records.
		range.setMinDate(new Date(1767261602000L));
		range.setMaxDate(new Date(1767261606000L));
		range.setColInd(lbm.getRecordMask().getDateColumnIndex());
		search.addFilter(range);
		// The query splits on whitespace into two terms, despite the double space, and each must
		// be in the message, in any order and case.
		QueryFilter query = new QueryFilter("DISK  full", lbm.getRecordMask());
		search.addFilter(query);
		lbm.getFilterManager().addFilterCollection(search);

		assertEquals(2, query.getQueryFilters().size());
		// In the range, "Disk check" lacks "full", so two records match.
		assertEquals(List.of("disk FULL on sdb", "full disk on sdc"), messages(lbm.getFirstEntries(10)));
		assertEquals(List.of("full disk on sdc"), messages(lbm.getLastEntries(1)));
		// Backwards from the position left by the read before, one matching record is left.
		assertEquals(List.of("disk FULL on sdb"), messages(lbm.getPrevEntries(5)));

		// open end: the range from 10:00:04 on
		range.setMaxDate(null);
		// The minimum is inclusive: the record at exactly 10:00:04 matches.
		range.setMinDate(new Date(1767261604000L));
		assertEquals(List.of("disk FULL on sdb", "full disk on sdc", "disk full on sdd"), messages(lbm.getFirstEntries(10)));

		lbm.setForceNoFilterUsage(true);
		RecordsMaskTableModel all = lbm.getFirstEntries(10);
		assertEquals(5, all.getRowCount());

		// the records the index matched, when their use is forced: only those are read
		DocScores docs = new DocScores();
		// Scores 1 and 2 are given to the fifth and second records, yet they are read in file
		// order, not by score.
		docs.addDoc(((LogRecord)all.getRecordAt(4)).getDataReference(), 1);
		docs.addDoc(((LogRecord)all.getRecordAt(1)).getDataReference(), 2);
		LogAdminHelper.getLinearRecordsBuilder(lbm).updateSearchResults(new String[]{lbm.getId()}, null,
				DefaultSearcherHelper.createLogSearchResults(lbm, docs, null, true), true);
		lbm.setForceSearchResultsUsage(true);
		assertEquals(List.of("Disk check", "disk full on sdd"), messages(lbm.getFirstEntries(10)));
	}
}
