package zalmerio.flux.jobs.builders;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunnerJobWrapper;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTaskJobWrapper;
import zalmerio.eye.jobs.builders.ZalmeRioMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.flux.jobs.executers.ZalmeRioLogSyncTaskJobExecuter;

public class ZalmeRioLogSyncMultiJobBuilder extends ZalmeRioMultiJobBuilder
{
	@Getter @Setter protected SyncLogsTask syncLogsTask = null;
	
	public ZalmeRioLogSyncMultiJobBuilder()
	{
		setPriority(3);
		setMissFirePolicy(1);
	}

	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception
	{
		ArrayList<ZalmeRioQueueJob> list = new ArrayList<ZalmeRioQueueJob>();
		// syncLogsTask must be set before this call, and its node runner array must not be null.
		SyncLogsNodeRunner[] nodeRunners = syncLogsTask.getNodeRunners();

		// Every group job gets the same fixed id, "logsync_Group".
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("logsync_Group", "logsync", " Logs Sync Group");
		details.setShortJobName("Logs Sync Group");
		ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(details);

		details.setGroupJobId(getGroupId());
		SyncLogsTaskJobWrapper taskwrapper = new SyncLogsTaskJobWrapper();
		taskwrapper.setTask(syncLogsTask);
		
		details.setExtraData("logsyncTask", taskwrapper);
		details.setExecuterClass(ZalmeRioLogSyncTaskJobExecuter.class.getName());
		
		// each node runner becomes a child job of this group job
		String groupId = multiJob.getJobId();
		for (SyncLogsNodeRunner nodeRunner : nodeRunners)
		{
			// A runner whose job cannot be built is logged and left out. The others are still
			// added.
			try
			{
				SyncLogsNodeRunnerJobWrapper wrapper = new SyncLogsNodeRunnerJobWrapper();
				wrapper.setNodeRunner(nodeRunner);
				
				ZalmeRioLogSyncJobBuilder builder = new ZalmeRioLogSyncJobBuilder();
				builder.setGroupId(groupId);
				builder.setUser(getUser());
				builder.setCpuLimit(getCpuLimit());
				builder.setWrapper(wrapper);
				

				ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
				if(job != null)
					
					list.add(job);
			}
			catch(Exception e)
			{
				log.error("Failed to add sync log job for node runner "+nodeRunner.getUniqueKey(),e);
			}
		}
		// Returns null when no child job was built, including when there are no node runners.
		// Callers must handle null.
		if(list.size() == 0)
			return null;
		multiJob.setJobsList(list);
		updateJobDefaults(multiJob);
		return multiJob;
	}
}
