package zalmerio.eye.util.resource;

import lombok.Getter;
import lombok.Setter;

/** Asks a ThreadsUtilization for threads: the type of work (it names the threads) and how many threads. */
@Getter
@Setter
public class ThreadsResourceRequest
{
	protected final String type;
	protected final int numberOfThreads;
	protected boolean allocateAllResources = false;

	/**
	 * A numberOfThreads below 1 still gets one thread in ThreadsUtilization.
	 */
	public ThreadsResourceRequest(String type, int numberOfThreads)
	{
		this.type = type;
		this.numberOfThreads = numberOfThreads;
	}
}
