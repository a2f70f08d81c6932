package zalmerio.eye.jobs.core;

import lombok.Getter;

/** A job waiting in, or run by, the jobs manager: its details name it and its executer class. */
@Getter
public class ZalmeRioQueueJob
{
	protected final ZalmeRioQueueJobDetails details;

	public ZalmeRioQueueJob(ZalmeRioQueueJobDetails details)
	{
		this.details = details;
	}
}
