package zalmerio.eye.data.index;

/** The cache of the search engine, created in the background at start. */
public class SearchEngineCacheManager
{
	private static SearchEngineCacheManager instance = null;

	/**
	 * Synchronized, so concurrent first calls create a single instance.
	 */
	public static synchronized SearchEngineCacheManager getIntsance()
	{
		if(instance == null) instance = new SearchEngineCacheManager();
		return instance;
	}
}
