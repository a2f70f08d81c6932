package zalmerio.eye.jobs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

/**
 * The queue of jobs of the server and its workers. A job runs its executer on a worker (higher priority first, then in
 * the order added); a group job runs its children, then itself once they all finished. Jobs stay listed until they
 * finish, and keep their status and response.
 */
public class ZalmeRioJobsManager
{
	private static final ZalmeRioJobsManager instance = new ZalmeRioJobsManager();
	private static Logger log = Logger.getLogger(ZalmeRioJobsManager.class);
	protected final List<ZalmeRioQueueJob> queue = new ArrayList<>();
	protected final PriorityBlockingQueue<QueuedJob> waiting = new PriorityBlockingQueue<>();
	protected final Map<ZalmeRioQueueGroupJob, AtomicInteger> groupsChildrenLeft = new ConcurrentHashMap<>();
	protected final AtomicLong sequence = new AtomicLong();
	protected final int numberOfWorkers = Math.max(2, Runtime.getRuntime().availableProcessors());
	protected Thread[] workers = null;

	public static ZalmeRioJobsManager getInstance()
	{
		return instance;
	}

	public synchronized void addJob(ZalmeRioQueueJob job)
	{
		if(job == null)
			return;
		startWorkers();
		queue.add(job);
		log.info("job queued: " + job.getDetails());
		if(job instanceof ZalmeRioQueueGroupJob group && group.getJobsList() != null && !group.getJobsList().isEmpty())
		{
			groupsChildrenLeft.put(group, new AtomicInteger(group.getJobsList().size()));
			for(ZalmeRioQueueJob child : group.getJobsList())
				waiting.add(new QueuedJob(child, group, sequence.incrementAndGet()));
		}
		else
			waiting.add(new QueuedJob(job, null, sequence.incrementAndGet()));
	}

	public synchronized List<ZalmeRioQueueJob> getQueuedJobs()
	{
		return new ArrayList<>(queue);
	}

	protected void startWorkers()
	{
		if(workers != null)
			return;
		workers = new Thread[numberOfWorkers];
		for(int i = 0; i < workers.length; i++)
		{
			workers[i] = new Thread(this::work, "ZalmeRioJobsWorker-" + i);
			workers[i].setDaemon(true);
			workers[i].start();
		}
	}

	protected void work()
	{
		while(true)
		{
			try
			{
				run(waiting.take());
			}
			catch(InterruptedException e)
			{
				return;
			}
			catch(Throwable t)
			{
				log.error("Jobs worker failed", t);
			}
		}
	}

	protected void run(QueuedJob queued)
	{
		queued.job.run();
		log.info("job finished: " + queued.job.getDetails() + " success=" + queued.job.getResponse().isSuccess());
		if(queued.group == null)
		{
			finished(queued.job);
			return;
		}
		AtomicInteger left = groupsChildrenLeft.get(queued.group);
		if(left != null && left.decrementAndGet() == 0)
		{
			groupsChildrenLeft.remove(queued.group);
			queued.group.run();
			log.info("group job finished: " + queued.group.getDetails() + " success=" + queued.group.getResponse().isSuccess());
			finished(queued.group);
		}
	}

	protected synchronized void finished(ZalmeRioQueueJob job)
	{
		queue.remove(job);
	}

	protected record QueuedJob(ZalmeRioQueueJob job, ZalmeRioQueueGroupJob group, long order) implements Comparable<QueuedJob>
	{
		public int compareTo(QueuedJob o)
		{
			int c = Integer.compare(o.job.getPriority(), job.getPriority());
			return c != 0 ? c : Long.compare(order, o.order);
		}
	}
}
