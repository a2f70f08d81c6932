package zalmerio.middleware.bl.manager.administration.security.realm.pojo;

/** How a realm user authenticates; the base form carries nothing beyond the user itself. */
public class BaseAuthenticationInfo {
}
