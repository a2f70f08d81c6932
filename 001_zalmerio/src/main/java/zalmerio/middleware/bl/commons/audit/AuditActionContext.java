package zalmerio.middleware.bl.commons.audit;

/** The area of the product an audited action touches. */
public enum AuditActionContext {
	/**
	 * Audited by toString, so renaming a constant changes what gets recorded.
	 */
	USERS, ASSETS, DATA_SYNC, TASKS, ACCOUNTS
}
