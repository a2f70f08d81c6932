/*
 * Runs queued ResourceConsumers on a fixed set of worker threads: run starts the threads, each
 * pops consumers until the queue is empty or stopped is set, and run then waits for all of them.
 * The running list is shared by the workers and stop, always under its own lock, so stop reaches
 * the consumers executing at that moment. info, jobStatus and description are read by run and the
 * workers, so set them before starting.
 */
package zalmerio.eye.util.resource;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import lombok.Setter;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;

/** Runs the consumers of a queue on a number of threads and waits for them; stop stops the running ones. */
@Setter
public class ThreadsUtilization
{
	private static Logger log = Logger.getLogger(ThreadsUtilization.class);

	protected final String name;
	protected final int numberOfThreads;
	protected final OptimizedResourceConsumersQueue queue;
	protected ResourceConsumptionInfo info = null;
	protected JobStatus jobStatus = null;
	protected String description = null;
	/**
	 * volatile so the workers see graceCancel and stop without locking.
	 */
	protected volatile boolean stopped = false;
	protected final List<ResourceConsumer> running = new ArrayList<>();

	public ThreadsUtilization(String name, int numberOfThreads, OptimizedResourceConsumersQueue queue)
	{
		this.name = name;
		this.numberOfThreads = numberOfThreads;
		this.queue = queue;
	}

	public ThreadsUtilization(ThreadsResourceRequest request, OptimizedResourceConsumersQueue queue)
	{
		this(request.getType(), request.getNumberOfThreads(), queue);
	}

	/** Runs the consumers in the background and returns at once. */
	public void submit()
	{
		Configuration.generalCacheThreadPool.submit(this::run);
	}

	/** Starts no more consumers; the running ones finish. */
	public void graceCancel()
	{
		stopped = true;
	}

	public void run()
	{
		if(jobStatus != null && description != null)
			jobStatus.setCurrentStatus(description);
		// At least one thread even for a count of 0 or below: 0 gives one thread named name-0.
		Thread[] threads = new Thread[Math.max(1, numberOfThreads)];
		for(int i = 0; i < threads.length; i++)
		{
			threads[i] = new Thread(this::consume, name + "-" + i);
			threads[i].start();
		}
		for(Thread thread : threads)
		{
			try
			{
				thread.join();
			}
			catch(InterruptedException e)
			{
				// Restores the interrupt flag, stops the consumers and returns without waiting for
				// the remaining threads.
				Thread.currentThread().interrupt();
				stop();
				return;
			}
		}
	}

	protected void consume()
	{
		ResourceConsumer consumer;
		// stopped is checked before each pop, so after a stop the rest of the queue is left
		// unconsumed.
		while(!stopped && (consumer = queue.pop()) != null)
		{
			synchronized(running)
			{
				running.add(consumer);
			}
			try
			{
				consumer.run(info);
			}
			catch(Throwable e)
			{
				// One failing consumer marks the job failed, but the worker goes on with the next
				// one.
				log.error("Failed to run " + (description == null ? name : description), e);
				if(jobStatus != null)
					jobStatus.setFailed(true);
			}
			finally
			{
				synchronized(running)
				{
					running.remove(consumer);
				}
				// dispose runs after removal whether run succeeded or threw.
				consumer.dispose();
			}
		}
	}

	public void stop()
	{
		stopped = true;
		synchronized(running)
		{
			for(ResourceConsumer consumer : running)
				consumer.stop();
		}
	}
}
