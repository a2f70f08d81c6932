/*
 * An account for a remote host, reached by address, connection type, port and context with
 * credentials, plus its log collection policy, parent module, time zone and query.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RemoteXplgAccount extends Account {

    private static final long serialVersionUID = 1L;

    protected String hostAddress;
    protected String conType;
    protected Integer port;
    protected String context;
    protected String username;
    protected String password;
    protected String collectLogs;
    protected String enabled;
    /**
     * This is the only primitive flag; collectLogs, enabled and shouldCompress are held as text.
     */
    protected boolean synchronizeConfiguration;
    protected String parentModuleId;
    protected String parentModuleType;
    protected String logCollectionPolicyId;
    protected String shouldCompress;
    protected String timeZone;
    protected String query;
}
