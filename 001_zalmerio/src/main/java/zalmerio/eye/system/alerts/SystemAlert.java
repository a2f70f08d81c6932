/*
 * One system alert, fixed at creation apart from the positive flag and the extra data. The alerts
 * manager keys its records by type and key.
 */
package zalmerio.eye.system.alerts;

import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

/** An alert on the system itself (configuration, limits, nodes), sent through the system alerts manager. */
@Getter
public class SystemAlert
{
	protected final int type;
	protected final String key;
	protected final String policyId;
	protected final String templateId;
	protected final int severity;
	protected final String category;
	protected final String message;
	/**
	 * The alerts manager stores this as the send time that its hourly resend check measures from.
	 */
	protected final long time = System.currentTimeMillis();
	/**
	 * A positive alert makes the manager drop its record for the key, so the next alert on it is
	 * sent.
	 */
	@Setter
	protected boolean positive = false;
	@Setter
	protected HashMap<String, Object> extraData;

	public SystemAlert(int type, String key, String policyId, String templateId, int severity, String category, String message)
	{
		this.type = type;
		this.key = key;
		this.policyId = policyId;
		this.templateId = templateId;
		this.severity = severity;
		this.category = category;
		this.message = message;
	}
}
