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

	/**
	 * A copy, so callers may iterate it while other threads add managers.
	 */
	public synchronized HashMap<String, LogManager> getLogManagers()
	{
		return new HashMap<>(logManagers);
	}

	/** A new request that loads only the information of a log browser. */
	public LbmRequest getLoadInfoOnlyLbmRequest()
	{
		return new LbmRequest(true, false, false);
	}

	/** A new request that loads a log browser of its own (not the cached one) over the log's offline (collected) data. */
	public LbmRequest getLoadOfflineLbmRequest()
	{
		LbmRequest request = new LbmRequest(false, true, false);
		request.setUseCachedLbm(false);
		request.setUseOnlineDataSource(false);
		return request;
	}

	/** What is known of a log the site defines (its definition file's time), null if the site defines no such log. */
	public LogInfo getLogInfo(String id)
	{
		File file = new File(SiteManagment.getInstance().getLogBrowserManagerFile(id));
		if(!file.isFile()) return null;
		LogInfo info = new LogInfo(id);
		info.setLastModified(file.lastModified());
		return info;
	}

	/**
	 * Loads the log browser once and caches it; later calls return the cached one.
	 */
	public LogBrowsingManager getLbm(String id, LbmRequest lbmRequest) throws Exception
	{
		LogManager manager;
		// The map lock is held only to find or create the manager, so loading one log never blocks
		// lookups of other logs.
		synchronized(this)
		{
			manager = logManagers.computeIfAbsent(id, LogManager::new);
		}
		// A per log lock, so concurrent first callers load only once. The request of whichever
		// caller loads first shapes the cached browser, and the requests of later callers are not
		// used.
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
