/*
 * Turns a log sync node runner, held in a wrapper, into a queued job. The job details carry the
 * wrapper under the "logsyncRunner" key and name ZalmeRioLogSyncJobExecuter as the class to run
 * it, which reads the wrapper back from that key. The wrapper must be set before
 * createZalmeRioQueueJob is called.
 */
package zalmerio.flux.jobs.builders;

import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunnerJobWrapper;
import zalmerio.eye.jobs.builders.ZalmeRioJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.flux.jobs.executers.ZalmeRioLogSyncJobExecuter;

public class ZalmeRioLogSyncJobBuilder extends ZalmeRioJobBuilder
{
	@Getter @Setter protected SyncLogsNodeRunnerJobWrapper wrapper = null;
	
	public ZalmeRioLogSyncJobBuilder()
	{
		setPriority(3);
	}
	
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception
	{
		// Rejects a missing wrapper or runner up front, because the name, id and host below all
		// come from the runner.
		if(wrapper== null || wrapper.getNodeRunner() == null)
			throw new IllegalArgumentException("No log sync was supplied");
		
		SyncLogsNodeRunner runner = wrapper.getNodeRunner();
		// Because of operator order, a null job name gives the key alone; otherwise the result is
		// name plus key, so "Nightly" and "n1" give "Nightly n1".
		String name = runner.getJobName()==null?runner.getNodeRunnerKey():runner.getJobName() +" "+runner.getNodeRunnerKey();
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("logsync_" + runner.getUniqueKey(), "logsync", "Sync Logs " + name + " (" + runner.getUniqueKey() + ")");
		details.setShortJobName(name);
		
		details.setExtraData("logsyncRunner", wrapper);
		details.setExecuterClass(ZalmeRioLogSyncJobExecuter.class.getName());
		details.setGroupJobId(getGroupId());
		String host = runner.getHost();
		if(host!=null && host.length()>0)
			details.setHost(host);
		
		ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
		updateJobDefaults(job);
		job.setJobLevel(0);
		return job;
	}
}
