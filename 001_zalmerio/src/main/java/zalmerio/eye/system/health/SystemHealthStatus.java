package zalmerio.eye.system.health;

import lombok.Getter;
import lombok.Setter;

/**
 * The state the system health check found: a configuration problem (e.g. no disk space left under the root), or none;
 * and the severities of the health records: 0 none, 1 low, 2 medium, 3 high.
 */
@Getter
@Setter
public class SystemHealthStatus
{
	public static final String[] SEVERITIES = {"OK", "Low", "Medium", "High"};

	/**
	 * Volatile, so the check thread's update is seen by request threads without locking.
	 */
	protected volatile String configurationProblem = null;

	/** Refuses work that writes under the root while the check found a configuration problem. */
	public void checkConfigurationProblemError() throws SystemHealthStatusException
	{
		// Read once, so the test and the message use the same value.
		String problem = configurationProblem;
		if(problem != null)
			throw new SystemHealthStatusException(problem);
	}

	public static String getSeverityAsString(int severity)
	{
		// An out-of-range severity gives the number itself; for example, 7 gives "7".
		return severity >= 0 && severity < SEVERITIES.length ? SEVERITIES[severity] : String.valueOf(severity);
	}
}
