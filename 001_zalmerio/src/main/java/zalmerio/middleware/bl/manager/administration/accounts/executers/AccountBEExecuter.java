package zalmerio.middleware.bl.manager.administration.accounts.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

/** The base of the executers of the accounts administration: audited as a change of accounts. */
public abstract class AccountBEExecuter extends BEExecuter {

	@Override
	public AuditMessage getAuditMessage() {
		// Every subclass is audited as a change of accounts, named by its simple class name.
		return new AuditMessage(getClass().getSimpleName(), AuditActionType.CHANGE, AuditActionContext.ACCOUNTS);
	}
}
