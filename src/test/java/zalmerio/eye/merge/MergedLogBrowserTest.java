/*
 * Tests merged log browsers. Two logs are defined from timestamped lines and merged by the
 * builder's automatic mode into one view, which is read in time order with first, next and
 * previous paging. A merge built from log ids is expected to give no rows when the catalogue
 * refuses its logs, and to keep a default leap of 25.
 */
package zalmerio.eye.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogCatalogueTest;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilder;
import zalmerio.eye.data.RecordsMaskTableModel;

class MergedLogBrowserTest
{
	@BeforeAll
	static void root()
	{
		TestRoot.init();
	}

	/**
	 * Places the file name id.log ahead of the lines, as defineLog takes them, and opens the
	 * defined log through the site manager.
	 */
	static LogBrowsingManager log(String id, String... lines) throws Exception
	{
		String[] nameThenLines = new String[lines.length + 1];
		nameThenLines[0] = id + ".log";
		System.arraycopy(lines, 0, nameThenLines, 1, lines.length);
		return SiteManagment.getInstance().getLogBrowserFromFile(LogCatalogueTest.defineLog(id, nameThenLines));
	}

	/**
	 * Joins the chosen columns of each row with "|", placing the separator before each column once
	 * the row text is not empty.
	 */
	static List<String> rows(RecordsMaskTableModel model, int... columns)
	{
		List<String> result = new ArrayList<>();
		for(int i = 0; i < model.getRowCount(); i++)
		{
			StringBuilder row = new StringBuilder();
			for(int c : columns) row.append(row.length() > 0 ? "|" : "").append(model.getValueAt(i, c));
			result.add(row.toString());
		}
		return result;
	}

	@Test
	void twoLogsMergedAndReadInTimeOrder() throws Exception
	{
		LogBrowsingManager web = log("webLog", "2026-01-01 10:00:01 [INFO] web one", "2026-01-01 10:00:04 [WARN] web two");
		LogBrowsingManager db = log("dbLog", "2026-01-01 10:00:00 [INFO] db one", "2026-01-01 10:00:02 [INFO] db two", "2026-01-01 10:00:09 [ERROR] db three");

		MergedLogBrowserBuilder builder = new MergedLogBrowserBuilder();
		builder.setName("All");
		builder.setID("allLogs");
		builder.setExternalLbms(new LogBrowsingManager[]{web, db});
		builder.updateAutomaticBuilder();
		MergedLogBrowserManager merged = builder.getMergeLogBrowser();

		// automatic merge: one date column, then the same-name same-type columns joined
		assertEquals(3, merged.getRecordMask().getCulomnsNumber());
		// Columns 1 and 2 hold the level and the message. The first three rows come from 10:00:00
		// (db), 10:00:01 (web) and 10:00:02 (db). Asking for five more returns only the two that
		// are left.
		assertEquals(List.of("INFO|db one", "INFO|web one", "INFO|db two"), rows(merged.getFirstEntries(3), 1, 2));
		assertEquals(List.of("WARN|web two", "ERROR|db three"), rows(merged.getNextEntries(5), 1, 2));
		// Reading back three rows from the end gives 10:00:02, 10:00:04 and 10:00:09. The next
		// read of one row then starts again at that block's first row.
		assertEquals(List.of("INFO|db two", "WARN|web two", "ERROR|db three"), rows(merged.getPrevEntries(3), 1, 2));
		assertEquals(List.of("INFO|db two"), rows(merged.getNextEntries(1), 1, 2));
	}

	@Test
	void mergeByIdsGoesThroughTheLicenceGateAndTheSecondConstructorBuilds() throws Exception
	{
		log("idLog", "2026-01-01 10:00:00 [INFO] by id");
		MergedLogBrowserBuilder byIds = new MergedLogBrowserBuilder(new MergedLogBrowserManager());
		byIds.setName("By ids");
		byIds.setLogsToMergeIds(new String[]{"idLog"});
		// Uses updateBuilder here, whereas the automatic merge above uses updateAutomaticBuilder.
		byIds.updateBuilder();
		// no licence here: the catalogue refuses the merged log's logs
		assertEquals(0, byIds.getMergeLogBrowser().getFirstEntries(5).getRowCount());
		assertEquals(25, byIds.getMergeLogBrowser().getDefaultLeap());
	}
}
