package zalmerio.middleware.bl.commons.audit;

/** What kind of action an executer audits. */
public enum AuditActionType {
	/**
	 * Audited by toString, so renaming a constant changes what gets recorded.
	 */
	ADD, CHANGE, DELETE, VIEW, EXECUTE
}
