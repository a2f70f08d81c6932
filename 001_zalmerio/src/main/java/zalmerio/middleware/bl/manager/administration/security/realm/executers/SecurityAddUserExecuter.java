/*
 * Executer that adds a new realm user built from a RealmUserDetailed's name and display name,
 * audited as an ADD in the USERS context. It always returns null. Failure is reported through
 * setError.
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
import zalmerio.middleware.bl.manager.administration.security.realm.pojo.RealmUserDetailed;

@RequiredArgsConstructor
public class SecurityAddUserExecuter extends BEExecuter {
    /**
     * Required constructor argument; Lombok null-checks it.
     */
    @NonNull protected RealmUserDetailed realmUser;

    @Override
    public AuditMessage getAuditMessage() {return new AuditMessage("Add user", AuditActionType.ADD, AuditActionContext.USERS);}

    @Override
    protected Object executeProcess() throws Exception {
        // If no security manager instance exists, nothing is added and no error is set.
        ZalmerioSecurityManager securityManager = ZalmerioSecurityManager.getInstance();
        if (securityManager != null) {
            // The lookup by name stops an existing user from being passed to addUser again. A
            // duplicate name sets "User already exists" instead.
            if (securityManager.getZalmerioRealm().getUser(realmUser.getName()) == null) {
                ZalmerioUser zalmerioUser = new ZalmerioUser(realmUser.getName(), realmUser.getDisplayName());
                securityManager.getZalmerioRealm().addUser(zalmerioUser);
            } else {
                setError("User already exists");
            }
        }
        return null;
    }
}
