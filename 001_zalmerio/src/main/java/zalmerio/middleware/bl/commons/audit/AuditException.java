package zalmerio.middleware.bl.commons.audit;

/** The audit message of an action could not be made. */
public class AuditException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by getAuditMessage, which execute calls only after the work has already run.
	 */
	public AuditException(String message) {
		super(message);
	}
}
