package zalmerio.eye.cache.handlers;

/** The in-memory cache handlers of the server, created in the background at start. */
public class ZalmeRioMemoryCacheHandlerManager
{
	private static ZalmeRioMemoryCacheHandlerManager instance = null;

	/**
	 * Synchronized so that concurrent first calls still build a single instance.
	 */
	public static synchronized ZalmeRioMemoryCacheHandlerManager getInstance()
	{
		if(instance == null) instance = new ZalmeRioMemoryCacheHandlerManager();
		return instance;
	}
}
