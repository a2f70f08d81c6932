package zalmerio.eye.system;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/**
 * Samples the threads of the server every interval (systemActivityDumper.interval, ms): a thread whose current frame
 * did not change since the last sample is still on the same work; getThreadRunningTime tells for how long.
 */
public class ZalmeRioSystemActivityDumper extends Thread
{
	private static Logger log = Logger.getLogger("systemActivity");

	protected final Map<String, String> lastFrame = new HashMap<>();
	protected final Map<String, Long> sinceTime = new HashMap<>();

	public ZalmeRioSystemActivityDumper()
	{
		setName("ZalmeRioSystemActivityDumper");
	}

	@Override
	public void run()
	{
		while(!isInterrupted())
		{
			sample();
			try
			{
				Thread.sleep(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("systemActivityDumper.interval", 1000L * 60));
			}
			catch(InterruptedException e)
			{
				return;
			}
		}
	}

	/**
	 * Synchronized with getThreadRunningTime, so a reader never sees a sample half applied.
	 */
	protected synchronized void sample()
	{
		long now = System.currentTimeMillis();
		Map<String, String> frames = new HashMap<>();
		for(Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
		{
			StackTraceElement[] stack = e.getValue();
			// A thread with no stack gets an empty frame, so it still compares equal between
			// samples.
			frames.put(e.getKey().getName(), stack.length == 0 ? "" : stack[0].toString());
		}
		for(Map.Entry<String, String> e : frames.entrySet())
		{
			// A new thread or a changed frame restarts its time; an unchanged frame keeps the
			// earlier start.
			if(!e.getValue().equals(lastFrame.get(e.getKey()))) sinceTime.put(e.getKey(), now);
		}
		// Threads that have ended are dropped, so the maps only hold live thread names.
		sinceTime.keySet().retainAll(frames.keySet());
		lastFrame.clear();
		lastFrame.putAll(frames);
		if(log.isDebugEnabled()) log.debug("threads: " + frames);
	}

	/** How long (ms) the named thread has been on its current work, -1 if the thread is not known. */
	public synchronized long getThreadRunningTime(String threadName)
	{
		Long since = sinceTime.get(threadName);
		// For example, a start at 1000 read at 181000 gives 180000.
		return since == null ? -1 : System.currentTimeMillis() - since;
	}
}
