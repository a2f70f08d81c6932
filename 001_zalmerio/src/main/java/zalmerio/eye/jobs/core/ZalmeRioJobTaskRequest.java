package zalmerio.eye.jobs.core;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** What the jobs manager hands an executer: the job it runs. */
@Getter
@AllArgsConstructor
public class ZalmeRioJobTaskRequest
{
	protected final ZalmeRioQueueJob job;
}
