package zalmerio.eye.guideme;

/** The in-product guides (guide me) of the UI. */
public class GuideMeManager
{
	private static GuideMeManager instance = null;

	/**
	 * Created on first call; synchronized so two first callers cannot each create an instance.
	 */
	public static synchronized GuideMeManager getInstance()
	{
		if(instance == null) instance = new GuideMeManager();
		return instance;
	}
}
