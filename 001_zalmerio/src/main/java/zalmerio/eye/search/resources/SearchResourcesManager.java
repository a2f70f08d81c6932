package zalmerio.eye.search.resources;

/** The resources of a search that its models share: the logs kept open. */
public class SearchResourcesManager
{
	protected SearchLogsResourcesManager logsResourcesManager;

	/**
	 * Made and initialised on first request; after dispose, the next call builds a new one.
	 */
	public synchronized SearchLogsResourcesManager getLogsResourcesManager()
	{
		if(logsResourcesManager == null)
		{
			logsResourcesManager = new SearchLogsResourcesManager();
			logsResourcesManager.init();
		}
		return logsResourcesManager;
	}

	public synchronized void dispose()
	{
		if(logsResourcesManager != null)
			logsResourcesManager.dispose();
		logsResourcesManager = null;
	}
}
