/*
 * Executer that looks up one realm user by username and returns it converted to a
 * RealmUserDetailed, audited as a VIEW in the USERS context. A missing user sets the error "not
 * found".
 */
package zalmerio.middleware.bl.manager.administration.security.realm.executers;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.SecurityHandler;

@RequiredArgsConstructor
public class SecurityUserViewExecuter extends BEExecuter {
    @NonNull private String username;

    @Override
    public AuditMessage getAuditMessage() {return new AuditMessage("View user", AuditActionType.VIEW, AuditActionContext.USERS);}

    @Override
    protected Object executeProcess() throws Exception {
        ZalmerioSecurityManager securityManager = ZalmerioSecurityManager.getInstance();
        // If there is no security manager instance, the method returns null without setting an
        // error.
        if (securityManager != null) {
            ZalmerioUser zalmerioUser = securityManager.getZalmerioRealm().getUser(username);
            if (zalmerioUser != null) {
                // The handler is created with the detailed flag set to true for this single-user
                // view.
                return new SecurityHandler(true).convertZalmerioUser(zalmerioUser);
            } else {
                setError("not found");
            }
        }
        // Null is returned both when the user was not found (error set) and when no security
        // manager exists (no error).
        return null;
    }
}
