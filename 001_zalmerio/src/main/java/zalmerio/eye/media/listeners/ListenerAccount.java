package zalmerio.eye.media.listeners;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.media.Account;

/** An account of data the server listens for (syslog, HTTP): the port it listens on. */
@Getter
@Setter
public abstract class ListenerAccount extends Account
{
	protected int port;
}
