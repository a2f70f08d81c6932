package zalmerio.eye.system.health.repository;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** The health limits of a job type: its name and the execution time from which a job of the type is slow. */
@Getter
@Setter
public class SystemHealthRepositoryJobTypeConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected String type;
	protected String name;
	/**
	 * Stays -1 until a slow-job time is set for the type.
	 */
	protected long slowJobTime = -1;
}
