package zalmerio.eye.util.resource;

import java.util.concurrent.ConcurrentLinkedQueue;

/** The consumers waiting for a thread of a ThreadsUtilization, in the order pushed. */
public class OptimizedResourceConsumersQueue
{
	/**
	 * Non-blocking and thread-safe, so many worker threads can pop at the same time.
	 */
	protected final ConcurrentLinkedQueue<ResourceConsumer> consumers = new ConcurrentLinkedQueue<>();

	public void push(ResourceConsumer consumer)
	{
		consumers.add(consumer);
	}

	/** Pushes the consumer on the queue of the given id; the consumers of all ids are served in the order pushed. */
	public void push(ResourceConsumer consumer, String queueId)
	{
		push(consumer);
	}

	/**
	 * Returns null when the queue is empty. A ThreadsUtilization worker ends on that null.
	 */
	public ResourceConsumer pop()
	{
		return consumers.poll();
	}
}
