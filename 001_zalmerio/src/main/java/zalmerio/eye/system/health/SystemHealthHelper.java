package zalmerio.eye.system.health;

import java.net.InetAddress;

import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;

/** Helpers of the system health. */
public class SystemHealthHelper
{
	/**
	 * Whether the conditions hold: "name=value" pairs separated by ";", each name a system property (else an
	 * environment variable) whose value must equal the given one, ignoring case.
	 */
	public static boolean checkCondition(String conditions)
	{
		for(String condition : conditions.split(";"))
		{
			int index = condition.indexOf('=');
			// Parts with no "=", or nothing before it, are skipped rather than failing the check.
			if(index <= 0) continue;
			String name = condition.substring(0, index).trim();
			// The system property wins over the environment variable of the same name; if neither
			// is set, the check fails.
			String actual = System.getProperty(name, System.getenv(name));
			// For example, "os.name=linux;MODE=prod" needs both to match.
			if(actual == null || !actual.equalsIgnoreCase(condition.substring(index + 1).trim())) return false;
		}
		return true;
	}

	/** A time as "yyyy-MM-dd HH:mm:ss" (empty when not set). */
	public static String getDateInStringFormat(long time)
	{
		// Zero or negative means the time is not set.
		return time <= 0 ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(time));
	}

	/** Whether the host name resolves (jobs for a host that does not are not run). */
	public static boolean isValidHost(String host)
	{
		try
		{
			// May wait on a name lookup; any failure to resolve counts as invalid.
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
		// A null host is invalid without any lookup.
		return new SystemHealthRepositoryHostInfo(host, type, nodeId, port, host != null && isValidHost(host));
	}
}
