/*
 * A lazily created singleton that starts its worker threads on first access. addJob registers a
 * job in the shared jobs map and puts it on the thread-safe priority queue. Each worker blocks on
 * the queue and runs the jobs it takes. For a group job, run recurses into the children on that
 * same worker thread. Every read or write of the jobs map happens inside synchronized(jobs).
 */
package zalmerio.eye.jobs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;

/**
 * The queue of jobs of the server and its workers (jobs.manager.workers threads, 2 by default). A job runs the
 * executer its details name (executerClass): initTask, init, execute; its state, status and response are kept on the
 * job. A group job runs its children, in order, and then its own executer (if it names one, e.g. to conclude the
 * children's work); it fails if one of them fails. Jobs of lower priority number run first, then in the order they came.
 */
public class ZalmeRioJobsManager
{
	private static ZalmeRioJobsManager instance = null;
	private static Logger log = Logger.getLogger(ZalmeRioJobsManager.class);

	/**
	 * Lower priority numbers come out first, and ties go to the older createdTime. For example, a
	 * job with priority 1 created at 200 runs before a job with priority 5 created at 100.
	 */
	protected final PriorityBlockingQueue<ZalmeRioQueueJob> queue = new PriorityBlockingQueue<>(16,
			Comparator.comparingInt(ZalmeRioQueueJob::getPriority).thenComparingLong(ZalmeRioQueueJob::getCreatedTime));
	/**
	 * A registry of every queued job and every child that has been run, in insertion order. No
	 * entry is ever removed, and the LinkedHashMap is only used under its own lock.
	 */
	protected final Map<String, ZalmeRioQueueJob> jobs = new LinkedHashMap<>();

	public static synchronized ZalmeRioJobsManager getInstance()
	{
		if(instance == null)
		{
			instance = new ZalmeRioJobsManager();
			// The workers start inside the synchronized getter before the instance is returned, so
			// threads are created only once. A count of 0 or less starts no worker.
			instance.startWorkers(Configuration.getInstance().getPropertiesManager().getPropertyAsInt("jobs.manager.workers", 2));
		}
		return instance;
	}

	protected void startWorkers(int count)
	{
		for(int i = 0; i < count; i++)
		{
			Thread worker = new Thread(this::work, "ZalmeRioJobsWorker-" + i);
			// Daemon threads, so an idle worker blocked on take does not keep the JVM running.
			worker.setDaemon(true);
			worker.start();
		}
	}

	protected void work()
	{
		while(true)
		{
			try
			{
				// take blocks until a job is available, and an interrupt ends this worker's loop.
				run(queue.take());
			}
			catch(InterruptedException e)
			{
				return;
			}
		}
	}

	public void addJob(ZalmeRioQueueJob job)
	{
		// A null job is ignored without logging.
		if(job == null) return;
		synchronized(jobs)
		{
			jobs.put(job.getJobId(), job);
		}
		// The state is set before queue.add, so a worker that takes the job at once overwrites
		// QUEUED with RUNNING and never the other way round.
		job.setState(ZalmeRioQueueJob.State.QUEUED);
		queue.add(job);
		log.info("job queued: " + job.getJobName() + " (" + job.getJobId() + ")");
	}

	public ZalmeRioQueueJob getJob(String jobId)
	{
		synchronized(jobs)
		{
			return jobs.get(jobId);
		}
	}

	public List<ZalmeRioQueueJob> getJobs()
	{
		synchronized(jobs)
		{
			// Returns a copy so callers can iterate over it without holding the lock.
			return new ArrayList<>(jobs.values());
		}
	}

	protected void run(ZalmeRioQueueJob job)
	{
		job.setState(ZalmeRioQueueJob.State.RUNNING);
		ZalmeRioJobTaskResponse response = null;
		if(job instanceof ZalmeRioQueueGroupJob)
		{
			// Children run directly, in list order, and not through the queue, so their own
			// priorities play no part. Each child is registered so getJob can find it.
			for(ZalmeRioQueueJob child : ((ZalmeRioQueueGroupJob)job).getJobsList())
			{
				synchronized(jobs)
				{
					jobs.put(child.getJobId(), child);
				}
				run(child);
				// Only the first failed child is named in the response, and the later children
				// still run.
				if(child.getState() == ZalmeRioQueueJob.State.FAILED && response == null)
					response = new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAILURE, "Child job failed: " + child.getJobName());
			}
		}
		// A plain job always goes through runExecuter, which reports a failure when no class is
		// named. A group job calls an executer only when its details name one.
		if(job.getDetails().getExecuterClass() != null || !(job instanceof ZalmeRioQueueGroupJob))
		{
			ZalmeRioJobTaskResponse own = runExecuter(job);
			// The job's own result replaces the child result when no child failed or when it
			// failed itself. For example, a failed child with an own success keeps the child's
			// failure, and a failed child with an own failure reports the own one.
			if(response == null || !own.isSuccess()) response = own;
		}
		// A group with no executer and no failed child ends up here as a success.
		if(response == null) response = ZalmeRioQueueJobExecuter.SUCCESS_RESPONSE;
		job.setResponse(response);
		job.getStatus().setFailed(!response.isSuccess());
		job.getStatus().setFinish(true);
		if(response.getMessage() != null) job.getStatus().addStatus(response.getMessage());
		// The final state is written last, so anyone polling isDone sees the response and status
		// already filled in.
		job.setState(response.isSuccess() ? ZalmeRioQueueJob.State.SUCCEEDED : ZalmeRioQueueJob.State.FAILED);
		log.info("job " + job.getJobName() + " (" + job.getJobId() + ") " + job.getState() + (response.getMessage() == null ? "" : ": " + response.getMessage()));
	}

	protected ZalmeRioJobTaskResponse runExecuter(ZalmeRioQueueJob job)
	{
		String executerClass = job.getDetails().getExecuterClass();
		try
		{
			if(executerClass == null) return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAILURE, "No executer for job " + job.getJobName());
			// Needs a no-argument constructor. A class that is missing, or is not a
			// ZalmeRioQueueJobExecuter, ends in the catch below as a failure response.
			ZalmeRioQueueJobExecuter executer = (ZalmeRioQueueJobExecuter)Class.forName(executerClass).getDeclaredConstructor().newInstance();
			executer.initTask(new ZalmeRioJobTaskRequest(job));
			// The job's status object is replaced by the executer's, so progress the executer
			// records is visible on the job while it runs.
			job.setStatus(executer.getStatus());
			ZalmeRioJobTaskResponse response = executer.init();
			// execute is called only after a successful init. A failing init response is returned
			// as it is.
			if(response != null && response.isSuccess()) response = executer.execute();
			return response != null ? response : new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAILURE, "No response from job " + job.getJobName());
		}
		catch(Throwable e)
		{
			// Throwable is caught, Errors included, so a broken executer turns into a FAILURE
			// response instead of escaping run into the worker loop.
			log.error("Failed to run job " + job.getJobName() + " with " + executerClass, e);
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAILURE, "Failed to run job " + job.getJobName() + ": " + e);
		}
	}
}
