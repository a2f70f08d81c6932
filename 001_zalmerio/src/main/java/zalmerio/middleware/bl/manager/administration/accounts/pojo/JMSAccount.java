/*
 * An account for a JMS connection through JNDI: the context, provider URL, credentials, and the
 * topic and queue factory names.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JMSAccount extends Account {

    private static final long serialVersionUID = 1L;

    protected String jndiContext;
    protected String jndiProvUrl;
    protected String username;
    protected String password;
    protected String jmsTopicFactor;
    protected String jmsQFactory;
}
