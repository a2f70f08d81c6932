package zalmerio.eye.system.health;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/**
 * The system health check: every interval (system.health.interval, ms) checks the free disk space of the root and
 * the free memory, and writes a warning to the systemHealth log below the limits (system.health.minFreeDiskMB,
 * system.health.minFreeMemoryPercent). Low disk space is kept as the configuration problem of the health status.
 */
public class ZalmeRioSystemHealth
{
	private static Logger log = Logger.getLogger("systemHealth");
	private static ScheduledExecutorService executor = null;
	private static final ZalmeRioSystemHealth instance = new ZalmeRioSystemHealth();
	protected final SystemHealthStatus systemHealthStatus = new SystemHealthStatus();

	public static ZalmeRioSystemHealth getInstance()
	{
		return instance;
	}

	public SystemHealthStatus getSystemHealthStatus()
	{
		return systemHealthStatus;
	}

	public static synchronized void startSystemHealth()
	{
		// Starting again does nothing, so only one executor ever runs the check.
		if(executor != null) return;
		// Read once at start, with a default of five minutes; later changes do not reach the
		// running schedule.
		long interval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("system.health.interval", 1000L * 60 * 5);
		executor = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "ZalmeRioSystemHealth"));
		// The first check runs at once; the fixed delay keeps a slow check from overlapping the
		// next.
		executor.scheduleWithFixedDelay(ZalmeRioSystemHealth::check, 0, interval, TimeUnit.MILLISECONDS);
	}

	protected static void check()
	{
		// For example, the default 1024 MB gives 1073741824 bytes.
		long minDisk = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("system.health.minFreeDiskMB", 1024) * 1024 * 1024;
		int minMemory = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("system.health.minFreeMemoryPercent", 10);
		long freeDisk = new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile().getUsableSpace();
		Runtime rt = Runtime.getRuntime();
		// Free memory counts the heap not yet used up to the maximum: max minus used.
		long freeMemory = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
		String diskProblem = freeDisk < minDisk ? "low disk space under " + Configuration.ZALMERIO_ROOT_PATH + ": " + freeDisk + " bytes free" : null;
		// Set every round, so the problem clears once space is back.
		instance.systemHealthStatus.setConfigurationProblem(diskProblem);
		if(diskProblem != null) log.warn(diskProblem);
		// Compared without division: at 10 percent and a 1000 MB max, it warns below 100 MB free.
		if(freeMemory * 100 < (long)minMemory * rt.maxMemory()) log.warn("low memory: " + freeMemory + " of " + rt.maxMemory() + " bytes free");
	}
}
