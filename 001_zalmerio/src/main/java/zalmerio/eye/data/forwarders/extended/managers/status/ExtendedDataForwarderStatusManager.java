package zalmerio.eye.data.forwarders.extended.managers.status;

/** The status of the extended data forwarders, created in the background at start. */
public class ExtendedDataForwarderStatusManager
{
	private static ExtendedDataForwarderStatusManager instance = null;

	/**
	 * Synchronized, so concurrent first calls create only one instance, made on the first call.
	 */
	public static synchronized ExtendedDataForwarderStatusManager getInstance()
	{
		if(instance == null) instance = new ExtendedDataForwarderStatusManager();
		return instance;
	}
}
