package zalmerio.eye.audit;

import org.apache.log4j.Logger;

import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.site.UserContext;

/** Writes the audit trail of ZalmeRio (who did what, where) to the "audit" log. */
public class AuditManager
{
	private static final AuditManager instance = new AuditManager();
	private static Logger log = Logger.getLogger("audit");

	/**
	 * When false, writeSystem drops the session id; user entries never carry one.
	 */
	protected boolean writeSessionId = true;

	public static AuditManager getInstance()
	{
		return instance;
	}

	public void setWriteSessionId(boolean writeSessionId)
	{
		this.writeSessionId = writeSessionId;
	}

	/** An action of the system itself (no user): level, session id (or null), action, component, category, message. */
	public void writeSystem(int level, String sessionId, String action, String component, String category, String message)
	{
		write(level, "system", writeSessionId ? sessionId : null, action, component, category, message);
	}

	/** An action of a user (the system when userContext is null or the system user). */
	public void write(int level, UserContext userContext, String action, String component, String category, String message)
	{
		// User entries always pass a null session id, whatever writeSessionId says.
		write(level, userContext == null ? "system" : userContext.toString(), null, action, component, category, message);
	}

	public void write(LogSystemAuditEvent event)
	{
		// The event's data is not written.
		write(event.getLevel(), event.getUserContext(), event.getAction(), event.getComponent(), event.getCategory(), event.getMessage());
	}

	protected void write(int level, String user, String sessionId, String action, String component, String category, String message)
	{
		// Always logged at info level; the level argument only appears as text, e.g. "level=2
		// user=system action=...". Null values appear as "null".
		log.info("level=" + level + " user=" + user + (sessionId != null ? " session=" + sessionId : "") + " action=" + action + " component=" + component
				+ " category=" + category + " message=" + message);
	}
}
