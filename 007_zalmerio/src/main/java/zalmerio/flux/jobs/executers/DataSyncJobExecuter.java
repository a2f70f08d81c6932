/*
 * Runs one data sync as a log sync. It reads a DataSyncJobExecuterInfo from the job details,
 * translates its DataSync into runner and repository configuration, and executes a fresh
 * SyncLogsNodeRunner. The outcome becomes response 1 on success, or 2 with a message on failure.
 * The runner is kept in a field so stop() can reach it during execute(), and dispose() releases
 * and clears it after every run that enters the try.
 */
package zalmerio.flux.jobs.executers;

import java.io.File;

import lombok.NoArgsConstructor;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunner;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.legacy.DataSyncTranslator;
import zalmerio.middleware.bl.commons.core.ExecutionType;

@NoArgsConstructor
public class DataSyncJobExecuter extends ZalmeRioQueueJobExecuter
{
	public static final String DATA_SYNC_EXECUTER_JOB_INFO = "data-sync-executer-job-info";
	protected SyncLogsNodeRunner runner = null;

	public ZalmeRioJobTaskResponse execute() throws Exception
	{

		DataSyncJobExecuterInfo executerInfo = (DataSyncJobExecuterInfo) getDetailsData(DATA_SYNC_EXECUTER_JOB_INFO);
		ExecutionType executionType = getJobDetails().getExecutionType();
		DataSync dataSync = executerInfo.dataSync();

		// The path id built from the source and destination accounts also names the cache folder
		// below, so the cache location follows the account pair.
		String taskId = dataSync.getPathId(executerInfo.sourceAccountId(), executerInfo.destinationAccountId());

		runner = new SyncLogsNodeRunner();
		SyncLogsNodeConfiguration config = DataSyncTranslator.translateNode(dataSync, executerInfo.sourceAccountId(), executerInfo.destinationAccountId());
		// The job's own execution type replaces whatever the translated configuration carried.
		config.setExecutionType(executionType);

		runner.setConfig(config);
		runner.setRepositoryConfig(DataSyncTranslator.translateRepository(dataSync));
		// This is plain concatenation, so the root path needs its trailing separator; taskId "abc"
		// gives root + "platform/tasks/abc".
		File cacheDir = new File(Configuration.ZALMERIO_ROOT_PATH + "platform/tasks/" + taskId);
		runner.setCacheDirectory(cacheDir);
		runner.setJobId(executerInfo.jobId());
		try
		{
			status.addStatus("Executing sync log " + getJob().getJobName());

			runner.setJobName(getJob().getJobName());

			runner.setStatus(getStatus());

			runner.execute();

			if (getStatus().isFailed())
			{
				return new ZalmeRioJobTaskResponse(2, String.format("Failed to execute log sync job %s (%s): %s", getJob().getJobName(), runner.getUniqueKey(), getStatus().getCurrentStatus()));
			}
			return new ZalmeRioJobTaskResponse(1);
		}
		catch (Throwable e)
		{
			// The runner is assigned before the try, so it is non-null when this message is built.
			String msg = String.format("Failed to execute log sync job %s (%s)", (getJob() == null ? "" : getJob().getJobName()), runner.getUniqueKey());
			log.error(msg, e);

			return new ZalmeRioJobTaskResponse(2, msg);
		}
		finally
		{
			dispose();
		}
	}

	public void stop() throws Exception
	{
		if (runner != null)
			runner.stop();
	}

	public void dispose() throws Exception
	{
		if (runner != null)
		{
			runner.dispose();
			runner = null;
		}
	}
}
