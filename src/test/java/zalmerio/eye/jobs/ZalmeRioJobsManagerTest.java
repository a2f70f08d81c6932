package zalmerio.eye.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;

class ZalmeRioJobsManagerTest
{
	public static class CountExecuter extends ZalmeRioQueueJobExecuter
	{
		public ZalmeRioJobTaskResponse execute()
		{
			status.setCurrentStatus("counted " + getDetailsData("count"));
			return SUCCESS_RESPONSE;
		}

		public void stop() {}

		public void dispose() {}
	}

	public static class FailingExecuter extends CountExecuter
	{
		public ZalmeRioJobTaskResponse execute()
		{
			throw new IllegalStateException("disk full");
		}
	}

	/** The group's executer runs after its children and sees their results. */
	public static class GroupExecuter extends CountExecuter
	{
		public ZalmeRioJobTaskResponse execute()
		{
			long done = ((ZalmeRioQueueGroupJob)getJob()).getJobsList().stream().filter(ZalmeRioQueueJob::isCompleted).count();
			status.setCurrentStatus(done + " children done");
			return SUCCESS_RESPONSE;
		}
	}

	static ZalmeRioQueueJob job(String name, Class<?> executer)
	{
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails(name, "test", name);
		details.setExecuterClass(executer.getName());
		details.setExtraData("count", 3);
		return new ZalmeRioQueueJob(details);
	}

	static void waitFor(ZalmeRioQueueJob job) throws InterruptedException
	{
		for(int i = 0; i < 500 && !job.isCompleted(); i++)
			Thread.sleep(10);
		assertTrue(job.isCompleted(), job.getJobName() + " did not finish");
	}

	@Test
	void groupJobRunsItsChildrenThenItselfAndKeepsEachStatus() throws Exception
	{
		ZalmeRioQueueJob ok = job("ok", CountExecuter.class);
		ZalmeRioQueueJob failing = job("failing", FailingExecuter.class);
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("group", "test", "group");
		details.setExecuterClass(GroupExecuter.class.getName());
		ZalmeRioQueueGroupJob group = new ZalmeRioQueueGroupJob(details);
		group.setJobsList(List.of(ok, failing));

		ZalmeRioJobsManager.getInstance().addJob(group);
		waitFor(group);

		assertTrue(ok.getResponse().isSuccess());
		assertEquals("counted 3", ok.getStatus().getCurrentStatus());
		assertFalse(failing.getResponse().isSuccess());
		assertTrue(failing.getStatus().isFailed());
		assertTrue(failing.getStatus().getCurrentStatus().contains("disk full"));
		assertEquals("2 children done", group.getStatus().getCurrentStatus());
	}
}
