package zalmerio.eye.system.health;

import java.net.InetAddress;

import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;

/** Helpers of the system health. */
public class SystemHealthHelper
{
	/** Whether the host name resolves (jobs for a host that does not are not run). */
	public static boolean isValidHost(String host)
	{
		try
		{
			InetAddress.getByName(host);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/** The health of a node's host for jobs of a type. */
	public static SystemHealthRepositoryHostInfo getHostInfo(String host, int type, String nodeId, int port)
	{
		return new SystemHealthRepositoryHostInfo(host, type, nodeId, port, host != null && isValidHost(host));
	}
}
