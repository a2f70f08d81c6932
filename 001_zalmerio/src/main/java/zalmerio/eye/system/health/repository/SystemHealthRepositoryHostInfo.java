package zalmerio.eye.system.health.repository;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The health of a host jobs run against: whether jobs may run on it now (its name resolves). */
@Getter
@AllArgsConstructor
public class SystemHealthRepositoryHostInfo
{
	protected final String host;
	protected final int type;
	protected final String nodeId;
	protected final int port;
	protected final boolean reachable;

	/**
	 * Only reachability decides; type, node id and port never stop a run.
	 */
	public boolean canBeRun()
	{
		return reachable;
	}
}
