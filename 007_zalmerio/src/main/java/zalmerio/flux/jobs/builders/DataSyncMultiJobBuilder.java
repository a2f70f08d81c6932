/*
 * Builds the group job of a data sync with one child job per enabled source and destination pair,
 * each child made by a DataSyncJobBuilder. Children take the group's job id as their group id,
 * plus this builder's user and CPU limit.
 */
package zalmerio.flux.jobs.builders;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

import zalmerio.eye.jobs.builders.ZalmeRioMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.SyncAccount;
import zalmerio.middleware.bl.commons.core.ExecutionType;

/** Builds the group job of a data sync: one child job per source and destination account pair; none without pairs. */
@AllArgsConstructor
public class DataSyncMultiJobBuilder extends ZalmeRioMultiJobBuilder
{
	protected final DataSync dataSync;
	protected final ExecutionType executionType;

	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception
	{
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("datasync_" + dataSync.getId(), "datasync", "Data Sync " + dataSync.getName());
		details.setShortJobName(dataSync.getName());
		details.setExecutionType(executionType);
		details.setGroupJobId(getGroupId());
		ZalmeRioQueueGroupJob group = new ZalmeRioQueueGroupJob(details);
		List<ZalmeRioQueueJob> jobs = new ArrayList<>();
		for(SyncAccount source : dataSync.getSourceAccounts())
		{
			for(SyncAccount destination : dataSync.getDestinationAccounts())
			{
				// A pair is skipped if either account is disabled; for example, two sources and
				// three destinations with one source disabled give three child jobs.
				if(!source.isEnabled() || !destination.isEnabled())
					continue;
				DataSyncJobBuilder builder = new DataSyncJobBuilder(dataSync, source.getAccountId(), destination.getAccountId(), executionType);
				builder.setGroupId(group.getJobId());
				builder.setUser(getUser());
				builder.setCpuLimit(getCpuLimit());
				jobs.add(builder.createZalmeRioQueueJob());
			}
		}
		// Returns null when no pair is enabled, including when either account list is empty, so
		// callers must handle getting no job.
		if(jobs.isEmpty())
			return null;
		group.setJobsList(jobs);
		updateJobDefaults(group);
		return group;
	}
}
