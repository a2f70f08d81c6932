/*
 * Adds a Windows domain, user name and password to Account, with Lombok accessors.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WindowsAccount extends Account {

    private static final long serialVersionUID = 1L;

    protected String domain;
    protected String username;
    protected String password;
}
