/*
 * Loops until interrupted: logs used, total, max and free heap, then sleeps for
 * memoryTask.interval (default one minute).
 */
package zalmerio.eye.system;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/** Writes the memory use of the server to the ZalmeRioMemory log every interval (memoryTask.interval, ms). */
public class ZalmeRioMemoryTask extends Thread
{
	private static Logger log = Logger.getLogger("ZalmeRioMemory");

	public ZalmeRioMemoryTask()
	{
		setName("ZalmeRioMemoryTask");
	}

	@Override
	public void run()
	{
		while(!isInterrupted())
		{
			Runtime rt = Runtime.getRuntime();
			// Used heap is allocated minus free, e.g. 512 MB total and 200 MB free give 312 MB.
			long used = rt.totalMemory() - rt.freeMemory();
			log.info("memory used=" + used + " total=" + rt.totalMemory() + " max=" + rt.maxMemory() + " free=" + rt.freeMemory());
			try
			{
				Thread.sleep(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("memoryTask.interval", 1000L * 60));
			}
			catch(InterruptedException e)
			{
				// An interrupt during sleep ends the thread.
				return;
			}
		}
	}
}
