package zalmerio.eye.jobs.core;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A job made of child jobs: each child runs, then its own executer (if any). */
@Getter
@Setter
public class ZalmeRioQueueGroupJob extends ZalmeRioQueueJob
{
	/**
	 * Children run in this list's order on the group's worker and are not queued on their own.
	 */
	protected List<ZalmeRioQueueJob> jobsList = new ArrayList<>();

	public ZalmeRioQueueGroupJob(ZalmeRioQueueJobDetails details)
	{
		super(details);
	}
}
