/*
 * Runs one back-end action for a user and then audits it. execute calls the subclass's
 * executeProcess, then asks getAuditMessage for a message; when one comes back, it writes that
 * message to the AuditManager with the user context. Subclasses record a failure through setError,
 * and execute appends it to the audit text.
 */
package zalmerio.middleware.bl.commons.core;

import lombok.Getter;
import lombok.Setter;
import org.apache.log4j.Logger;

import zalmerio.common.assets.Asset;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.manager.administration.assets.AssetsHandler;

/** One back-end action for a user: executeProcess does the work, execute runs it and audits it. */
public abstract class BEExecuter {

	protected final Logger log = Logger.getLogger(getClass());

	@Getter
	@Setter
	protected UserContext userContext;

	/** the error the action ended with, null when it succeeded */
	@Getter
	protected String error;

	public abstract AuditMessage getAuditMessage() throws AuditException;

	protected abstract Object executeProcess() throws Exception;

	public Object execute() throws Exception {
		// If executeProcess throws, nothing is audited and the exception goes to the caller.
		Object result = executeProcess();
		AuditMessage message = getAuditMessage();
		if (message != null) {
			// With message "AddAccount" and error "timeout", the entry reads "AddAccount failed:
			// timeout"; with no error it is just "AddAccount".
			AuditManager.getInstance().write(10, userContext, message.getType().toString(), "middleware",
					message.getContext().toString(), message.getMessage() + (error != null ? " failed: " + error : ""));
		}
		return result;
	}

	/**
	 * Each call builds a new handler for the current user context.
	 */
	protected AssetsHandler createAssetHandler() {
		return new AssetsHandler(new UserData(userContext));
	}

	protected <A extends Asset<?>> AssetsActionsAPI<A> createAssetAPI() {
		return createAssetHandler().createAssetsAPI();
	}

	protected void setError(String error) {
		this.error = error;
	}

	public boolean isError() {
		return error != null;
	}
}
