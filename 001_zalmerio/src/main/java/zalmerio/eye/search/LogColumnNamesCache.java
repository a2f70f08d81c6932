package zalmerio.eye.search;

/** The cache of the column names of the logs, rebuilt when the logs tree changed. */
public class LogColumnNamesCache
{
	/**
	 * Volatile so every thread sees a new timestamp without locking.
	 */
	private static volatile long needTimestamp = System.currentTimeMillis();

	/** Marks the cache as older than the logs tree. */
	public static void updateNeedTimestamp()
	{
		needTimestamp = System.currentTimeMillis();
	}

	public static long getNeedTimestamp()
	{
		return needTimestamp;
	}
}
