/*
 * Holds one entry of the audit trail as values fixed at construction. AuditManager.write reads the
 * level, user context, action, component, category and message from it.
 */
package zalmerio.eye.audit.event;

import lombok.Getter;
import zalmerio.eye.site.UserContext;

/** One entry of the audit trail: level, user, action, component, category, message and extra data. */
@Getter
public class LogSystemAuditEvent
{
	protected final int level;
	protected final UserContext userContext;
	protected final String action;
	protected final String component;
	protected final String category;
	protected final String message;
	protected final Object data;

	/**
	 * For events without extra data; delegates with data set to null.
	 */
	public LogSystemAuditEvent(int level, UserContext userContext, String action, String component, String category, String message)
	{
		this(level, userContext, action, component, category, message, null);
	}

	public LogSystemAuditEvent(int level, UserContext userContext, String action, String component, String category, String message, Object data)
	{
		this.level = level;
		this.userContext = userContext;
		this.action = action;
		this.component = component;
		this.category = category;
		this.message = message;
		this.data = data;
	}
}
