/*
 * Holds a realm user's name, display name and authentication info; the info starts as a new
 * BaseAuthenticationInfo instead of null.
 */
package zalmerio.middleware.bl.manager.administration.security.realm.pojo;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter @Getter @NoArgsConstructor
public class RealmUserDetailed {
    private String name;
    private String displayName;
    private BaseAuthenticationInfo authenticationInfo = new BaseAuthenticationInfo() ;

}
