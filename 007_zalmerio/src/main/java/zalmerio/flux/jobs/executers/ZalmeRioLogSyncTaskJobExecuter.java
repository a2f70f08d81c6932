package zalmerio.flux.jobs.executers;

import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTaskJobWrapper;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;

/** Concludes the group job of a logs sync task once its node jobs finished: the task's checksum alert (doFinal). */
public class ZalmeRioLogSyncTaskJobExecuter extends ZalmeRioQueueJobExecuter
{
	public static final String LOG_SYNC_TASK_ATT = "logsyncTask";

	public ZalmeRioJobTaskResponse execute() throws Exception
	{
		SyncLogsTaskJobWrapper wrapper = (SyncLogsTaskJobWrapper) getDetailsData(LOG_SYNC_TASK_ATT);
		SyncLogsTask task = wrapper == null ? null : wrapper.getTask();
		// A missing wrapper or task fails the job with code 2 instead of throwing.
		if(task == null)
			return new ZalmeRioJobTaskResponse(2, "No log sync task was supplied");
		task.doFinal();
		return SUCCESS_RESPONSE;
	}

	/**
	 * Nothing is held between runs, so there is nothing to stop or release.
	 */
	public void stop() throws Exception
	{
	}

	public void dispose() throws Exception
	{
	}
}
