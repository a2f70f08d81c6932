/*
 * Supplies the list model for ListViewBEExecuter: every realm user, each converted to a
 * RealmUserDetailed through SecurityHandler. The view is audited as a VIEW in the USERS context.
 */
package zalmerio.middleware.bl.manager.administration.security.realm.executers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.RequiredArgsConstructor;

import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.SecurityHandler;

@RequiredArgsConstructor
public class SecurityUserListViewExecuter extends ListViewBEExecuter {
    /**
     * Set through the constructor and passed unchanged to the SecurityHandler this executer
     * creates.
     */
    private final boolean detailed;

    @Override
    public AuditMessage getAuditMessage() {return new AuditMessage("View users list", AuditActionType.VIEW, AuditActionContext.USERS);}

    @Override
    protected List<Object> getListModel() throws Exception {
        // The list starts empty, so a missing security manager yields an empty list rather than
        // null.
        List<Object> users = new ArrayList<>();
        ZalmerioSecurityManager securityManager = ZalmerioSecurityManager.getInstance();
        if (securityManager != null) {
            Collection<ZalmerioUser> zalmerioUsers = securityManager.getZalmerioRealm().getUsers();
            // Each call builds a new handler and copies the converted users into the returned
            // list, in the order given by the realm's collection.
            users.addAll(new SecurityHandler(detailed).convertZalmerioUsers(zalmerioUsers));
        }
        return users;
    }
}
