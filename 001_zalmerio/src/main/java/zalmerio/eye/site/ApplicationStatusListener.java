package zalmerio.eye.site;

/** Told when the application shuts down. */
public interface ApplicationStatusListener
{
	/**
	 * Called on shutdown; returns nothing for the caller to act on.
	 */
	public void shutdown();
}
