/*
 * Runs a log sync job queued with a wrapper stored under "logsyncRunner" in the job details. It
 * takes the SyncLogsNodeRunner out of the wrapper, hands it the job status and executes it. The
 * result becomes response 1, or 2 with a message on a failed status or an exception. dispose()
 * runs after every attempt that passes the wrapper check and drops the runner that stop() also
 * uses.
 */
package zalmerio.flux.jobs.executers;

import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunnerJobWrapper;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.util.StringUtil;

public class ZalmeRioLogSyncJobExecuter extends ZalmeRioQueueJobExecuter
{
	public static final String LOG_SYNC_RUNNER_ATT = "logsyncRunner";
	protected SyncLogsNodeRunner runner = null;
	
	public ZalmeRioJobTaskResponse execute() throws Exception
	{
		SyncLogsNodeRunnerJobWrapper logsyncWrapper = (SyncLogsNodeRunnerJobWrapper) getDetailsData(LOG_SYNC_RUNNER_ATT);
		// This returns before the try, so nothing is disposed on this path.
		if(logsyncWrapper==null || logsyncWrapper.getNodeRunner() == null)
			return new ZalmeRioJobTaskResponse(2, "No log sync runner was supplied");
		
		
		try
		{
			runner = logsyncWrapper.getNodeRunner();
			removeFromDetailsData(LOG_SYNC_RUNNER_ATT);
			JobStatus status = getStatus();
			status.addStatus("Executing sync log "+getJob().getJobName());
			runner.setStatus(status);
			runner.execute();
			
			if(status.isFailed())
			{
				// Prefers the status's own current message and falls back to a generic text naming
				// the job and the runner key.
				return new ZalmeRioJobTaskResponse(2, StringUtil.isNotEmpty(status.getCurrentStatus())? status.getCurrentStatus() : "Failed to execute log sync job "+(getJob()==null?"":getJob().getJobName())+"("+runner.getUniqueKey()+")");
			}
			return new ZalmeRioJobTaskResponse(1);
		}
		catch(Throwable e)
		{
			log.error("Failed to execute log sync job "+(getJob()==null?"":getJob().getJobName())+"("+runner.getUniqueKey()+")",e);
			return new ZalmeRioJobTaskResponse(2, "Failed to execute log sync job "+(getJob()==null?"":getJob().getJobName())+"("+runner.getUniqueKey()+")");
		}
		finally
		{
			dispose();
		}
	}


	public void stop() throws Exception
	{
		if(runner != null)
			runner.stop();
	}

	public void dispose() throws Exception
	{
		if(runner!= null)
		{
			runner.dispose();
			runner = null;
		}
		runner = null;
	}
}
