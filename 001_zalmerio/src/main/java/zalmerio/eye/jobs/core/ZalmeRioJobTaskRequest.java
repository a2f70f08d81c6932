package zalmerio.eye.jobs.core;

import lombok.Getter;

/** The request a job's executer runs for: the job. */
@Getter
public class ZalmeRioJobTaskRequest
{
	/**
	 * The executer reaches the job, and through it its details, only from here.
	 */
	protected final ZalmeRioQueueJob job;

	public ZalmeRioJobTaskRequest(ZalmeRioQueueJob job)
	{
		this.job = job;
	}
}
