package zalmerio.eye.system.health.repository.info;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.system.health.SystemHealthRepositoryData;

/** A value of the system information: key, display name, value, remark, severity, and whether the summary shows it. */
@Getter
@Setter
public class SystemHealthRepositorySystemProperty extends SystemHealthRepositoryData
{
	private static final long serialVersionUID = 1L;

	protected String value;
	protected String remark;
	protected boolean showInSummary;

	/**
	 * Remark starts null and showInSummary false; set showInSummary for the value to appear in its
	 * unit's summary.
	 */
	public SystemHealthRepositorySystemProperty(String key, String name, String value)
	{
		super(key);
		this.name = name;
		this.value = value;
	}

	@Override
	public String getSummary()
	{
		// A null value prints as "null".
		return name + ": " + value;
	}
}
