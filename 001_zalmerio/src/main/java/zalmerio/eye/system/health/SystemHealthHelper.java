package zalmerio.eye.system.health;

import java.net.InetAddress;

import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;

/** Helpers of the system health. */
public class SystemHealthHelper
{
	/** A time as "yyyy-MM-dd HH:mm:ss" (empty when not set). */
	public static String getDateInStringFormat(long time)
	{
		return time <= 0 ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(time));
	}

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
