package zalmerio.eye.system.health;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/** A value a health monitor reports: its key, what to report (a known name or a property) and its display name. */
@Getter
@Setter
@AllArgsConstructor
public class SystemHealthPropertyConfiguration
{
	/**
	 * The constructor takes key, value and display name in field order.
	 */
	protected String key;
	protected String value;
	protected String displayName;
}
