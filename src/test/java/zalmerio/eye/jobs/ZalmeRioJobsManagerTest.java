/*
 * Tests the jobs manager. A queued job runs its executer class and reports its progress. A failing
 * child fails itself and its group, while the group's own executer still runs after the children.
 * The data migration job copies an older installation's collection data and records the migration
 * status in the user directory's init properties. Executers are named by class name in the job
 * details and read their input from the details' extra data.
 */
package zalmerio.eye.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.config.Configuration;
import zalmerio.eye.admin.upgrade.data.store.ZalmeRioDataMigrationMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;

class ZalmeRioJobsManagerTest
{
	/**
	 * Reads n from the details, sets it as the total and steps the position up to n, so the status
	 * ends at 100 percent. stop and dispose have nothing to release.
	 */
	public static class CountExecuter extends ZalmeRioQueueJobExecuter
	{
		public ZalmeRioJobTaskResponse execute()
		{
			int n = (Integer)getDetailsData("n");
			getStatus().setTotalSize(n);
			for(int i = 1; i <= n; i++) getStatus().setPosition(i);
			getStatus().addStatus("counted to " + n);
			return SUCCESS_RESPONSE;
		}

		public void stop()
		{
		}

		public void dispose()
		{
		}
	}

	public static class FailingExecuter extends CountExecuter
	{
		@Override
		public ZalmeRioJobTaskResponse execute()
		{
			// This exception's message is expected to show up in the job's response message.
			throw new IllegalStateException("disk full");
		}
	}

	/** Concludes a group: runs after its children. */
	public static class GroupExecuter extends CountExecuter
	{
		@Override
		public ZalmeRioJobTaskResponse execute()
		{
			// Counts the children that are done when the group's executer runs. The expected "2
			// children done" shows that both children, the failed one included, had finished by
			// then.
			getStatus().addStatus(((ZalmeRioQueueGroupJob)getJob()).getJobsList().stream().filter(ZalmeRioQueueJob::isDone).count() + " children done");
			return SUCCESS_RESPONSE;
		}
	}

	@BeforeAll
	static void root()
	{
		TestRoot.init();
	}

	/**
	 * Sets the executer by class name (null clears it) and sets n to 10, which the counting
	 * executer reads.
	 */
	static ZalmeRioQueueJob job(String name, Class<?> executer, ZalmeRioQueueJob job)
	{
		job.getDetails().setExecuterClass(executer == null ? null : executer.getName());
		job.getDetails().setExtraData("n", 10);
		return job;
	}

	/**
	 * All jobs share one 10-second deadline, polled every 10 ms. At the deadline it returns even
	 * if a job is still running, and the assertions then report the failure.
	 */
	static void waitFor(ZalmeRioQueueJob... jobs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		for(ZalmeRioQueueJob job : jobs)
			while(!job.isDone() && System.currentTimeMillis() < end) Thread.sleep(10);
	}

	@Test
	void queuedJobRunsAndReportsItsStatus() throws Exception
	{
		ZalmeRioQueueJob job = job("count", CountExecuter.class, new ZalmeRioQueueJob(new ZalmeRioQueueJobDetails("k1", "test", "count")));
		ZalmeRioJobsManager.getInstance().addJob(job);
		waitFor(job);
		assertEquals(ZalmeRioQueueJob.State.SUCCEEDED, job.getState());
		assertEquals("counted to 10", job.getStatus().getCurrentStatus());
		// Position 10 of a total of 10 gives 100 percent.
		assertEquals(100, job.getStatus().getPrecentPosition());
		assertTrue(job.getStatus().isFinish());
	}

	@Test
	void failingJobReportsFailureAndFailsItsGroup() throws Exception
	{
		ZalmeRioQueueJob failing = job("fail", FailingExecuter.class, new ZalmeRioQueueJob(new ZalmeRioQueueJobDetails("k2", "test", "fail")));
		ZalmeRioQueueJob ok = job("ok", CountExecuter.class, new ZalmeRioQueueJob(new ZalmeRioQueueJobDetails("k3", "test", "ok")));
		// The group is built like any other job, with the two children as its list, and only the
		// group is handed to the manager.
		ZalmeRioQueueGroupJob group = (ZalmeRioQueueGroupJob)job("group", GroupExecuter.class, new ZalmeRioQueueGroupJob(new ZalmeRioQueueJobDetails("k4", "test", "group")));
		group.setJobsList(List.of(failing, ok));
		ZalmeRioJobsManager.getInstance().addJob(group);
		waitFor(group);
		assertEquals(ZalmeRioQueueJob.State.FAILED, failing.getState());
		assertTrue(failing.getStatus().isFailed());
		assertTrue(failing.getResponse().getMessage().contains("disk full"));
		assertEquals(ZalmeRioQueueJob.State.SUCCEEDED, ok.getState());
		// One failed child fails the group, even though the other child succeeded.
		assertEquals(ZalmeRioQueueJob.State.FAILED, group.getState());
		assertEquals("2 children done", group.getStatus().getAllStatus()[0]);
	}

	@Test
	void dataMigrationBringsTheOldDataAndSavesTheStatus() throws Exception
	{
		Path old = Files.createTempDirectory("zalmerio-4.4");
		Files.writeString(Files.createDirectories(old.resolve("collection/data")).resolve("app.log"), "old data");
		Path userDir = Files.createTempDirectory("zalmerio-user");
		Configuration.MIGRATION_PATH = old.toString();
		Configuration.MIGRATION_MIGRATE_DATA = true;
		try
		{
			ZalmeRioDataMigrationMultiJobBuilder builder = new ZalmeRioDataMigrationMultiJobBuilder();
			builder.setMigrationDirectory(Files.createDirectories(Path.of(Configuration.ZALMERIO_ROOT_PATH, "temp/migration")).toFile());
			ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
			// Runs the job through run inside userDir, and the state is checked right after with
			// no waitFor, unlike the jobs added with addJob above.
			TestRoot.inUserDir(userDir, () -> ZalmeRioJobsManager.getInstance().run(job));
			assertEquals(ZalmeRioQueueJob.State.SUCCEEDED, job.getState(), String.valueOf(job.getResponse().getMessage()));
			assertEquals("old data", Files.readString(Path.of(Configuration.ZALMERIO_ROOT_PATH, "collection/data/app.log")));
			assertTrue(Files.readString(userDir.resolve("zalmerioInit.prop")).contains(Configuration.MIGRATION_STATUS_PROPERTY + "=3"));
		}
		finally
		{
			// Clears the static migration settings so that later tests see no migration.
			Configuration.MIGRATION_PATH = null;
			Configuration.MIGRATION_MIGRATE_DATA = false;
		}
	}
}
