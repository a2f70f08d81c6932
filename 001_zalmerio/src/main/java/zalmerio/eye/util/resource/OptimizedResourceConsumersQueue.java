package zalmerio.eye.util.resource;

import java.util.concurrent.ConcurrentLinkedQueue;

/** The consumers waiting for a thread of a ThreadsUtilization, in the order pushed. */
public class OptimizedResourceConsumersQueue
{
	protected final ConcurrentLinkedQueue<ResourceConsumer> consumers = new ConcurrentLinkedQueue<>();

	public void push(ResourceConsumer consumer)
	{
		consumers.add(consumer);
	}

	public ResourceConsumer pop()
	{
		return consumers.poll();
	}
}
