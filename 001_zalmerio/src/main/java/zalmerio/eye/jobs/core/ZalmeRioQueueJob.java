package zalmerio.eye.jobs.core;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.common.JobStatus;

/**
 * A job of the jobs queue: its details (name, executer class...), queue settings (priority, level, user, CPU limit,
 * miss-fire policy) and, once run, its state, status and response.
 */
@Getter
@Setter
public class ZalmeRioQueueJob
{
	public enum State { QUEUED, RUNNING, SUCCEEDED, FAILED }

	protected final ZalmeRioQueueJobDetails details;
	/**
	 * A new UUID per object; the manager keys its job map by it.
	 */
	protected final String jobId = UUID.randomUUID().toString();
	/**
	 * Lower numbers run first.
	 */
	protected int priority = 5;
	protected int jobLevel = 0;
	protected int missFirePolicy = 0;
	protected String user;
	protected double cpuLimit = -1;
	/**
	 * Volatile because workers write it while other threads poll isDone.
	 */
	protected volatile State state = State.QUEUED;
	/**
	 * Replaced by the executer's own status once its task is initialised.
	 */
	protected JobStatus status = new JobStatus();
	protected ZalmeRioJobTaskResponse response;
	/**
	 * The queue's second sort key: among equal priorities the oldest job runs first.
	 */
	protected final long createdTime = System.currentTimeMillis();

	public ZalmeRioQueueJob(ZalmeRioQueueJobDetails details)
	{
		this.details = details;
	}

	public String getJobName()
	{
		return details.getJobName();
	}

	public boolean isDone()
	{
		return state == State.SUCCEEDED || state == State.FAILED;
	}
}
