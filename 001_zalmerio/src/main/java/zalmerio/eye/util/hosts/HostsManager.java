package zalmerio.eye.util.hosts;

import java.util.LinkedHashMap;
import java.util.Map;

/** The hosts known to the server, by host name: their display name and default account. */
public class HostsManager
{
	private static final HostsManager instance = new HostsManager();
	/**
	 * Insertion order is kept. Updating a known host replaces its entry but keeps its first
	 * position.
	 */
	protected final Map<String, UpdateHostInfoRequest> hosts = new LinkedHashMap<>();

	public static HostsManager getInstance()
	{
		return instance;
	}

	public synchronized void updateHostInfo(UpdateHostInfoRequest request)
	{
		// Access is synchronized on the instance because LinkedHashMap is not thread-safe.
		hosts.put(request.getHost(), request);
	}

	public synchronized UpdateHostInfoRequest getHostInfo(String host)
	{
		return hosts.get(host);
	}
}
