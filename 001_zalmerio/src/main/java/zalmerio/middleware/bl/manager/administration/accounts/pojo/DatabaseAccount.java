/*
 * An account for a database: driver, credentials, host, port, database name or a full connection
 * string. The port is an Integer, so it may be unset, and enabled is held as text.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DatabaseAccount extends Account {

    private static final long serialVersionUID = 1L;

    protected String driverName;
    protected String username;
    protected String password;
    protected String machineAddress;
    protected Integer port;
    protected String databaseName;
    protected String connectionString;
    protected String dbType;
    protected String databaseType;
    protected String enabled;
}
