package zalmerio.eye.system.health;

import java.net.InetAddress;

/** Helpers of the system health checks. */
public class SystemHealthHelper
{
	/** Whether the host name resolves to an address. */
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
}
