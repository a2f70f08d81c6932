package zalmerio.eye.jobs.builders;

import org.apache.log4j.Logger;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

/** Builds a queue job; its settings (priority, group, user, CPU limit, miss-fire policy) go to the job it builds. */
@Getter
@Setter
public abstract class ZalmeRioJobBuilder
{
	protected Logger log = Logger.getLogger(getClass());
	/**
	 * These defaults match ZalmeRioQueueJob's own: priority 5, miss-fire policy 0, CPU limit -1.
	 */
	protected int priority = 5;
	protected int missFirePolicy = 0;
	protected String groupId;
	protected String user;
	protected double cpuLimit = -1;

	public abstract ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception;

	protected void updateJobDefaults(ZalmeRioQueueJob job)
	{
		job.setPriority(priority);
		job.setMissFirePolicy(missFirePolicy);
		job.setUser(user);
		job.setCpuLimit(cpuLimit);
	}
}
