package zalmerio.eye.system.health;

import java.net.InetAddress;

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
}
