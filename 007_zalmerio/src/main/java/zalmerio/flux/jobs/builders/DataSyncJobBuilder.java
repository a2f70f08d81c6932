/*
 * Builds one queue job for a single source and destination account pair of a data sync. The job's
 * id and name are taken from that pair, its run info is stored under DataSyncJobExecuter's key,
 * and DataSyncJobExecuter is set as the class that runs it.
 */
package zalmerio.flux.jobs.builders;

import lombok.AllArgsConstructor;

import zalmerio.eye.jobs.builders.ZalmeRioJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.flux.jobs.executers.DataSyncJobExecuter;
import zalmerio.flux.jobs.executers.DataSyncJobExecuterInfo;
import zalmerio.flux.model.DataSync;
import zalmerio.middleware.bl.commons.core.ExecutionType;

/** Builds the job that syncs one source account of a data sync into one destination account (DataSyncJobExecuter). */
@AllArgsConstructor
public class DataSyncJobBuilder extends ZalmeRioJobBuilder
{
	protected final DataSync dataSync;
	protected final String sourceAccountId;
	protected final String destinationAccountId;
	protected final ExecutionType executionType;

	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception
	{
		String name = dataSync.getPathName(sourceAccountId, destinationAccountId);
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("datasync_" + dataSync.getPathId(sourceAccountId, destinationAccountId), "datasync",
				"Data Sync " + name);
		details.setShortJobName(name);
		details.setExecutionType(executionType);
		// The info carries the data sync's id as its job id, not the pair's queue job id.
		details.setExtraData(DataSyncJobExecuter.DATA_SYNC_EXECUTER_JOB_INFO,
				new DataSyncJobExecuterInfo(dataSync, sourceAccountId, destinationAccountId, dataSync.getId()), false);
		details.setExecuterClass(DataSyncJobExecuter.class.getName());
		// DataSyncMultiJobBuilder sets this to its group job's id before calling this method,
		// which links the child to its group.
		details.setGroupJobId(getGroupId());
		ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
		updateJobDefaults(job);
		return job;
	}
}
