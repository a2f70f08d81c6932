package zalmerio.eye.jobs.builders;

import org.apache.log4j.Logger;

import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.site.UserContext;

/** Builds a job for the jobs manager; the defaults set on the builder go into the job. */
@Getter
@Setter
public abstract class ZalmeRioJobBuilder
{
	protected Logger log = Logger.getLogger(getClass());

	protected int priority = 5;
	protected int missFirePolicy = 0;
	protected String groupId = null;
	protected UserContext user = null;
	protected int cpuLimit = -1;

	public abstract ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception;

	protected void updateJobDefaults(ZalmeRioQueueJob job)
	{
		job.setPriority(priority);
		job.setUser(user);
		job.setCpuLimit(cpuLimit);
	}
}
