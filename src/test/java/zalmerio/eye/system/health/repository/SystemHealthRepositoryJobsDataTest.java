/*
 * Fills a jobs health unit with one job type, one job with abnormal severity and status, and one
 * running job, then checks the summary, the severity, the text and HTML descriptions and the
 * widget tables. Finally, it ages out the abnormal job and shows the severity returning to 0.
 */
package zalmerio.eye.system.health.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;

class SystemHealthRepositoryJobsDataTest
{
	@BeforeAll
	static void root()
	{
		TestRoot.init();
	}

	@Test
	void summaryTablesAndSeverityOfJobRecords()
	{
		SystemHealthRepositoryJobsData jobs = new SystemHealthRepositoryJobsData("jobs");
		SystemHealthRepositoryJobTypeData logsync = new SystemHealthRepositoryJobTypeData("logsync");
		// Times of 2000 and 4000 ms average to 3000 ms, shown as "3.0 sec". One ignore is counted
		// alongside them.
		logsync.addTime(2000);
		logsync.addTime(4000);
		logsync.addIgnore();
		jobs.setJobTypeData("logsync", logsync);
		SystemHealthRepositoryJobInfo slow = new SystemHealthRepositoryJobInfo();
		slow.setKey("sync-7");
		slow.setType("logsync");
		// The job's severity and status of 2 carry up to the unit's severity and status.
		slow.setSeverity(2);
		slow.setStatus(2);
		// A single time of 90000 ms averages to 1.5 min in the job's description line.
		slow.addTime(90000);
		jobs.setJobInfo("sync-7", slow);
		SystemHealthRepositoryJobMngData working = new SystemHealthRepositoryJobMngData();
		working.setKey("sync-8");
		working.setType("logsync");
		// A job that started 5 seconds ago counts as one working job.
		working.setStartTime(System.currentTimeMillis() - 5000);
		jobs.setWorkingJobsMngMap(List.of(working));
		// The period "24h" appears in the HTML heading as "last 24 hours".
		jobs.setTypePeriodProp("24h");

		assertEquals("logsync: 3.0 sec (1 Ignores), Abnormal Jobs: 1, Working Jobs: 1", jobs.getSummary());
		assertEquals(2, jobs.getSeverity());
		assertEquals(2, jobs.getStatus());

		SystemHealthDataDescriptionRequest text = new SystemHealthDataDescriptionRequest();
		jobs.updateTextDescription(text);
		String description = text.getBuffer().toString();
		assertTrue(description.contains("Jobs Types:\n\t\tlogsync , type = logsync , ignore = 1 , job execution count = 2 , job exection average = 3.0 sec"), description);
		assertTrue(description.contains("sync-7 , type = logsync , ignore = 0 , job execution count = 1 , job exection average = 1.5 min"), description);
		assertFalse(description.contains("null"), description);

		SystemHealthDataDescriptionRequest html = new SystemHealthDataDescriptionRequest();
		jobs.updateHtmlDescriptionData(html, new SystemHealthUIRequest());
		String page = html.getBuffer().toString();
		assertTrue(page.contains("System Tasks Information (last 24 hours)"), page);
		assertTrue(page.contains("<td>logsync</td><td>2</td><td>3.0 sec</td><td style=\"color:"), page);
		assertTrue(page.contains("Running System Tasks Information"), page);
		// The HTML description holds three widget tables.
		assertEquals(3, html.getWidgetTablesData().size());

		slow.setLastUpdateTime(System.currentTimeMillis() - 3600000);
		// The job was last updated an hour ago, and removeOldJobs with a 60000 ms limit drops it;
		// the unit's severity falls back to 0.
		jobs.removeOldJobs(60000);
		assertNull(jobs.getJobInfo("sync-7"));
		assertEquals(0, jobs.getSeverity());
	}
}
