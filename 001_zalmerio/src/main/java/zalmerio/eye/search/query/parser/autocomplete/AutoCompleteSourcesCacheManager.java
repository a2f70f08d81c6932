package zalmerio.eye.search.query.parser.autocomplete;

/** The cache of the sources offered by the search auto-complete, rebuilt when the logs tree changed. */
public class AutoCompleteSourcesCacheManager
{
	/**
	 * Volatile so a mark made on one thread is seen by readers on others. Starts at class-load
	 * time.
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
