package zalmerio.eye.jobs;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

/** The queue of jobs of the server. */
public class ZalmeRioJobsManager
{
	private static final ZalmeRioJobsManager instance = new ZalmeRioJobsManager();
	private static Logger log = Logger.getLogger(ZalmeRioJobsManager.class);
	protected final List<ZalmeRioQueueJob> queue = new ArrayList<>();

	public static ZalmeRioJobsManager getInstance()
	{
		return instance;
	}

	public synchronized void addJob(ZalmeRioQueueJob job)
	{
		queue.add(job);
		log.info("job queued: " + job.getDetails());
	}

	public synchronized List<ZalmeRioQueueJob> getQueuedJobs()
	{
		return new ArrayList<>(queue);
	}
}
