/*
 * An account for a Hadoop host: address, port and extra parameters; the port is primitive, so it
 * is 0 when unset.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HadoopAccount extends Account {

    private static final long serialVersionUID = 1L;

    protected String hostaddress;
    protected int port;
    protected String additionalparams;
}
