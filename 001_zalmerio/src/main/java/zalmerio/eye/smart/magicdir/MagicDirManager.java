package zalmerio.eye.smart.magicdir;

/** The magic directories: directories scanned for new logs to add. */
public class MagicDirManager
{
	private static MagicDirManager instance = null;

	/**
	 * Created on first use; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized MagicDirManager getInstance()
	{
		if(instance == null) instance = new MagicDirManager();
		return instance;
	}
}
