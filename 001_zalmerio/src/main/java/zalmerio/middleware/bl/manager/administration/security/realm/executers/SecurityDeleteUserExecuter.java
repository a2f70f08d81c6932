/*
 * Executer that removes a realm user by username, audited as a DELETE in the USERS context. It
 * always returns null.
 */
package zalmerio.middleware.bl.manager.administration.security.realm.executers;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

@RequiredArgsConstructor
public class SecurityDeleteUserExecuter extends BEExecuter {
    @NonNull private String username;

    @Override
    public AuditMessage getAuditMessage() {return new AuditMessage("Delete user", AuditActionType.DELETE, AuditActionContext.USERS);}

    @Override
    protected Object executeProcess() throws Exception {
        ZalmerioSecurityManager securityManager = ZalmerioSecurityManager.getInstance();
        // Without a security manager instance the call is skipped silently, with no error set.
        if (securityManager != null) {
            // This class makes no existence check. What happens for an unknown name depends on the
            // realm's removeUser, and no error is set here.
            securityManager.getZalmerioRealm().removeUser(username);
        }
        return null;
    }
}
