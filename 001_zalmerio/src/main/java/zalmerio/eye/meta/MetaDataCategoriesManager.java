package zalmerio.eye.meta;

/** The categories of the meta data (application tags). */
public class MetaDataCategoriesManager
{
	/**
	 * Created lazily, once, under the class lock of getInstance.
	 */
	private static MetaDataCategoriesManager instance = null;

	public static synchronized MetaDataCategoriesManager getInstance()
	{
		if(instance == null) instance = new MetaDataCategoriesManager();
		return instance;
	}
}
