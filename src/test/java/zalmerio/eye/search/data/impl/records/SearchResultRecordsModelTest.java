/*
 * Creates two small local logs with lines one second apart, registers them as site log
 * configurations, and pages a records model over both. Each test opens the logs into a resources
 * manager, builds a data result with one search string per log for 10:00:01 to 10:00:06, and reads
 * messages with next and prev. The records of the two logs come back interleaved by timestamp.
 * Refs save and restore a position, and view settings change sort, row limit and direction.
 */
package zalmerio.eye.search.data.impl.records;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchDataResult;
import zalmerio.eye.search.data.SearchResultDataModel.ViewInfo;
import zalmerio.eye.search.resources.SearchLogsResourcesManager;
import zalmerio.eye.search.resources.SearchResourcesManager;
import zalmerio.eye.search.resources.SearchedLbm;
import zalmerio.eye.search.ui.SearchResultRecord;

/** A search over two logs made here: the records of its time range merged by time, paged, gone back to, filtered and limited. */
class SearchResultRecordsModelTest
{
	static final String PATTERN = "{date:Date,yyyy-MM-dd HH:mm:ss} [{string:Level}] {text:Message}";
	static final long T0 = 1767261600000L; // 2026-01-01 10:00:00 UTC

	@BeforeAll
	static void logs() throws Exception
	{
		TestRoot.init();
		// The digit in each message is its offset in seconds. So a0, at 10:00:00, falls before the
		// range start, and the first page opens with b1.
		defineLog("searchA", "INFO a0", "ERROR a2", "INFO a4", "ERROR a6");
		defineLog("searchB", "ERROR b1", "INFO b3", "ERROR b5", "INFO b7");
	}

	/** A log whose n-th line is stamped at T0 + (the number in its message) seconds. */
	static void defineLog(String id, String... levelAndMessage) throws Exception
	{
		File dir = Files.createTempDirectory(id).toFile();
		List<String> lines = new ArrayList<>();
		for(String line : levelAndMessage)
		{
			String[] parts = line.split(" ");
			// For example, "ERROR a2" splits into "ERROR" and "a2", which gives "2026-01-01
			// 10:00:02 [ERROR] a2". The seconds are "0" plus the digits after the letter, so only
			// offsets 0 to 9 make a valid time.
			lines.add("2026-01-01 10:00:0" + parts[1].substring(1) + " [" + parts[0] + "] " + parts[1]);
		}
		Files.write(new File(dir, id + ".log").toPath(), lines);
		// The configuration goes into the site's log configuration directory under the log id,
		// which is where openLogs later loads it from. mkdirs is there because that directory may
		// not exist yet on a fresh test root.
		File conf = new File(SiteManagment.LOGS_CONF_DIR, id + ".xml");
		conf.getParentFile().mkdirs();
		// The record pattern is read in UTC, matching T0. The only file in the temporary directory
		// matches *.log.
		Files.writeString(conf.toPath(), "<ZalmeRio version=\"7\"><DataBrowsingManager classKey=\"LogBrowsingManager\" id=\"" + id + "\" name=\"" + id
				+ "\" type=\"LOCAL_LOG_TYPE\" timeZone=\"UTC\" recordPattern=\"" + PATTERN + "\" logsDirectory=\"" + dir + "\" logsFileNamePattern=\"*.log\"/></ZalmeRio>");
	}

	/** The logs as an earlier search of this site left them open, for the next search to take. */
	static SearchResourcesManager openLogs(String... ids) throws Exception
	{
		SearchResourcesManager resources = new SearchResourcesManager();
		SearchLogsResourcesManager logs = resources.getLogsResourcesManager();
		for(String id : ids)
		{
			// Loads the browsing manager from the XML that defineLog wrote for this id.
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserFromFile(new File(SiteManagment.getInstance().getLogBrowserManagerFile(id)));
			SearchedLbm searched = new SearchedLbm(id, lbm);
			// The searched entry is stamped with the last-modified time that the logs manager
			// reports for the log.
			searched.setLastUpdateLogInfo(LogsManager.getInstance().getLogInfo(id).getLastModified());
			logs.addSearchedLbm(searched);
			logs.releaseSearcher(lbm);
		}
		return resources;
	}

	/** A model over searchA (with its search string) and searchB ("*"), from 10:00:01 to 10:00:06. */
	static SearchResultRecordsModel search(SearchResourcesManager resources, String searchA)
	{
		SearchDataRequest request = new SearchDataRequest();
		// A range of 1000 to 6000 ms keeps offsets 1 to 6. The tests show that a6 at exactly 6 s
		// is included and b7 is not.
		request.setStartTime(T0 + 1000);
		request.setEndTime(T0 + 6000);
		IndexSearchResults index = new IndexSearchResults();
		index.setLogsIds(new String[]{"searchA", "searchB"});
		index.getLogsInfo().put("searchA", new SearchResultLogInfo(searchA));
		index.getLogsInfo().put("searchB", new SearchResultLogInfo("*"));
		SearchResultRecordsModel model = new SearchResultRecordsModel();
		model.setDataResult(new SearchDataResult(request, index));
		model.setResourcesManager(resources);
		model.setFastForward(true);
		return model;
	}

	static String message(Object event)
	{
		// Field 2 of PATTERN is Message, after Date (0) and Level (1).
		return (String)((SearchDataModelRecordEvent)event).getRecResult().getRecord().getFieldAt(2);
	}

	static List<String> messages(SearchDataModelOperationResponse response)
	{
		List<String> result = new ArrayList<>();
		for(SearchDataModelEvent event : response.getDataEvents()) result.add(message(event));
		return result;
	}

	static SearchDataModelOperationRequest events(int count)
	{
		SearchDataModelOperationRequest request = new SearchDataModelOperationRequest();
		request.setNumberOfEvents(count);
		return request;
	}

	@Test
	void logsOfTheRunPagedInTimeOrderForwardBackAndFromARef() throws Exception
	{
		// no licence here: the site opens no log for the search
		SearchResultRecordsModel refused = search(new SearchResourcesManager(), "*");
		// With an empty resources manager, no log is searched and a page of 10 comes back empty.
		assertEquals(List.of(), messages(refused.next(events(10))));

		SearchResultRecordsModel model = search(openLogs("searchA", "searchB"), "*");
		// The first three records in time are b1 (1 s), a2 (2 s) and b3 (3 s).
		assertEquals(List.of("b1", "a2", "b3"), messages(model.next(events(3))));
		// the model goes on with the ref it hands out: a caller keeps a copy
		SearchDataModelRef ref = ((SearchDataRecordsRef)model.getRef()).fullClone();
		assertEquals(List.of("a4", "b5", "a6"), messages(model.next(events(3))));
		// After a6 nothing is left in range, so further pages are empty.
		assertEquals(List.of(), messages(model.next(events(3))));

		model.goEnd();
		// goEnd moves to the end, and prev walks backwards from there, so the newest record comes
		// first.
		assertEquals(List.of("a6", "b5"), messages(model.prev(events(2))));
		assertEquals(List.of("a4", "b3"), messages(model.prev(events(2))));

		// The copied ref points just after b3, so the next page resumes at a4.
		assertTrue(model.goToRef(ref));
		assertEquals(List.of("a4", "b5"), messages(model.next(events(2))));
		model.dispose();
	}

	@Test
	void searchStringOfALogAndTheViewsSortAndLimitKeepSomeRecords() throws Exception
	{
		// With "ERROR", searchA keeps only a2 and a6, while searchB with "*" keeps all of b1, b3
		// and b5 in range.
		SearchResultRecordsModel model = search(openLogs("searchA", "searchB"), "ERROR");
		assertEquals(List.of("b1", "a2", "b3", "b5", "a6"), messages(model.next(events(10))));

		// sorted by message, last first, the first two
		ViewInfo view = new ViewInfo();
		// Messages in reversed order give b5, b3, b1, a6, a2, and the row limit of 2 keeps b5 and
		// b3.
		view.viewSortComparator = Comparator.comparing(SearchResultRecordsModelTest::message).reversed();
		view.viewRowsLimit = 2;
		model.setViewInfo(view);
		model.updateViewData();
		// The earlier page consumed every record, so the view is read again from its start.
		model.goStart();
		assertEquals(List.of("b5", "b3"), messages(model.next(events(10))));

		// the last two in time order
		SearchResultRecordsModel last = search(openLogs("searchA", "searchB"), "ERROR");
		view = new ViewInfo();
		view.viewRowsLimit = 2;
		// A limit taken backwards keeps the last two in time, b5 and a6, yet they are still
		// returned oldest first.
		view.viewForward = false;
		last.setViewInfo(view);
		last.updateViewData();
		assertEquals(List.of("b5", "a6"), messages(last.next(events(10))));

		// a copy of the model keeps a start ref of its own: the original's is left as it was
		SearchDataRecordsRef start = new SearchDataRecordsRef();
		SearchResultRecord validate = new SearchResultRecord();
		start.setValidateEvent(validate);
		model.setLimitRef(start);
		// The clone is discarded; the assertion only checks that cloning left the original's limit
		// ref holding the same validate event.
		model.clone();
		assertSame(validate, ((SearchDataRecordsRef)model.getLimitRef()).getValidateEvent());
	}
}
