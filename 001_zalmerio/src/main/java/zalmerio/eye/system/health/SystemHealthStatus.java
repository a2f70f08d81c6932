package zalmerio.eye.system.health;

/** The severities of the system health: 0 none, 1 low, 2 medium, 3 high. */
public class SystemHealthStatus
{
	public static final String[] SEVERITIES = {"OK", "Low", "Medium", "High"};

	public static String getSeverityAsString(int severity)
	{
		return severity >= 0 && severity < SEVERITIES.length ? SEVERITIES[severity] : String.valueOf(severity);
	}
}
