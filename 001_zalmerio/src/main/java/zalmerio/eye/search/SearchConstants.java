package zalmerio.eye.search;

/** Names the search engine shares between its parts. */
public class SearchConstants
{
	public static final String EXT_DATA_KEY_PREFIX = "ext.";

	/** The key under which an event keeps extra data (a category value, the filters it passed) of the given name. */
	public static String getExtDataKey(String key)
	{
		// For example, key "category" gives "ext.category".
		return EXT_DATA_KEY_PREFIX + key;
	}
}
