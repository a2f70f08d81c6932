package zalmerio.middleware.bl.manager.administration.security.realm.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/** How a realm user authenticates; the base form carries nothing beyond the user itself (written as {}). */
@JsonSerialize
public class BaseAuthenticationInfo {
}
