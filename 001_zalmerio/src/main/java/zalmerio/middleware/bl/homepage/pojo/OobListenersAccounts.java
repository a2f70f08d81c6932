package zalmerio.middleware.bl.homepage.pojo;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.sap.SapListenerAccount;
import zalmerio.eye.media.syslog.SyslogServerAccount;

/** The listeners that come with the product (out of the box), read from a JSON file. */
@Getter
@Setter
public class OobListenersAccounts
{
	/**
	 * Start empty, so a file that leaves out a listener kind gives an empty list, not null.
	 */
	protected List<SyslogServerAccount> syslogListeners = new ArrayList<>();
	protected List<HttpListenerAccount> httpListeners = new ArrayList<>();
	protected List<SapListenerAccount> sapListeners = new ArrayList<>();
}
