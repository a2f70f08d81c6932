package zalmerio.middleware.bl.commons.audit;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** What an executer writes to the audit trail after it ran. */
@Getter
@AllArgsConstructor
public class AuditMessage {

	private String message;
	/**
	 * Type and context must not be null, since execute calls toString on both.
	 */
	private AuditActionType type;
	private AuditActionContext context;
}
