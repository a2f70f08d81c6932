/*
 * Carries the SSH form fields on top of Account: address, port and credentials, then the pool and
 * session limits and timeouts. The timeouts are DueFieldWrapper values and the counts are Integer,
 * so each may be null when unset, unlike port and conType.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import lombok.Getter;
import lombok.Setter;

/** An SSH account as the form shows it, with its connection policy (pool, sessions, agent forwarding). */
@Getter
@Setter
public class SshAccount extends Account {

    private static final long serialVersionUID = 1L;

    protected String netaddress;
    protected int port;
    protected String username;
    protected String password;
    protected boolean conType;
    protected String privateKeyPath;
    protected String enabled;
    protected String accountPolicyType;
    protected DueFieldWrapper sshPoolTimeoutInterval;
    protected DueFieldWrapper sshSessionTimeoutInterval;
    protected Integer sshPooledSessions;
    protected DueFieldWrapper sshPooledSessionTimeoutInterval;
    protected Integer sshMaxSessionsPerConnection;
    protected Integer sshMaxConnections;
    protected Integer sshAgentForwardPort;
    protected DueFieldWrapper sshAgentForwardTimeout;
}
