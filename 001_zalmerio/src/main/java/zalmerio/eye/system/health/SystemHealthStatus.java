package zalmerio.eye.system.health;

import lombok.Getter;
import lombok.Setter;

/** The state the system health check found: a configuration problem (e.g. no disk space left under the root), or none. */
@Getter
@Setter
public class SystemHealthStatus
{
	protected volatile String configurationProblem = null;

	/** Refuses work that writes under the root while the check found a configuration problem. */
	public void checkConfigurationProblemError() throws SystemHealthStatusException
	{
		String problem = configurationProblem;
		if(problem != null)
			throw new SystemHealthStatusException(problem);
	}
}
