package zalmerio.eye.data.forwarders.extended.managers;

/** The extended data forwarders of the server, created in the background at start. */
public class ExtendedDataForwarderManager
{
	private static ExtendedDataForwarderManager instance = null;

	/**
	 * Synchronized, so concurrent first calls create only one instance, made on the first call.
	 */
	public static synchronized ExtendedDataForwarderManager getInstance()
	{
		if(instance == null) instance = new ExtendedDataForwarderManager();
		return instance;
	}
}
