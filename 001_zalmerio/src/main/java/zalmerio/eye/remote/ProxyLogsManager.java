package zalmerio.eye.remote;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;

/**
 * Logs of remote ZalmeRio nodes (proxy logs), kept by id once loaded; a marker file (UPDATE_HOSTS_FILE) asks the start
 * to update the hosts of the remote logs.
 */
public class ProxyLogsManager
{
	public static final String UPDATE_HOSTS_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/updateRemoteLogsHosts";
	private static final ProxyLogsManager instance = new ProxyLogsManager();
	/**
	 * Guarded by this object's lock and keyed by each manager's id.
	 */
	protected final Map<String, LogBrowsingManager> lbms = new HashMap<>();

	public static ProxyLogsManager getInstance()
	{
		return instance;
	}

	public synchronized LogBrowsingManager getLogBrowsingManager(String id)
	{
		return lbms.get(id);
	}

	public synchronized void addLogBrowsingManager(LogBrowsingManager lbm)
	{
		// Managers without an id are not kept, and a later one with the same id replaces the
		// earlier one.
		if(lbm != null && lbm.getId() != null) lbms.put(lbm.getId(), lbm);
	}

	/** The hosts of the remote logs are taken from their logs again; the marker file is then removed. */
	public void UpdateRemoteLogsHost()
	{
		synchronized(this)
		{
			// Clearing makes every remote log load again. The file delete below runs outside the
			// lock.
			lbms.clear();
		}
		// A failed delete only logs an error. This also happens when the marker file is already
		// gone.
		if(!new File(UPDATE_HOSTS_FILE).delete()) Logger.getLogger(ProxyLogsManager.class).error("Failed to delete " + UPDATE_HOSTS_FILE);
	}
}
