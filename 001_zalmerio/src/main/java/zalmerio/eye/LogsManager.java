package zalmerio.eye;

import java.io.File;
import java.util.HashMap;

/** The cache of loaded log browsers, by log id. */
public class LogsManager
{
	private static final LogsManager instance = new LogsManager();
	protected final HashMap<String, LogManager> logManagers = new HashMap<>();

	public static LogsManager getInstance()
	{
		return instance;
	}

	public synchronized HashMap<String, LogManager> getLogManagers()
	{
		return new HashMap<>(logManagers);
	}

	/** A new request that loads only the information of a log browser. */
	public LbmRequest getLoadInfoOnlyLbmRequest()
	{
		return new LbmRequest(true, false, false);
	}

	public LogBrowsingManager getLbm(String id, LbmRequest lbmRequest) throws Exception
	{
		LogManager manager;
		synchronized(this)
		{
			manager = logManagers.computeIfAbsent(id, LogManager::new);
		}
		synchronized(manager)
		{
			if(manager.getLbm() == null)
			{
				SiteManagment site = SiteManagment.getInstance();
				manager.setLbm(site.getLogBrowserFromFile(new File(site.getLogBrowserManagerFile(id)), lbmRequest));
			}
			return manager.getLbm();
		}
	}
}
