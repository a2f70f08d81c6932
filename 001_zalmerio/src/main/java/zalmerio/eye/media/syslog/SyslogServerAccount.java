package zalmerio.eye.media.syslog;

import lombok.Setter;
import zalmerio.eye.media.listeners.ListenerAccount;

/** A syslog listener; its type tells the protocol (syslogUdpServer, syslogTcpServer). */
public class SyslogServerAccount extends ListenerAccount
{
	@Setter
	protected String type = "syslogUdpServer";

	public String getType()
	{
		return type;
	}

	public String getTypeForDisplay()
	{
		return type.equals("syslogTcpServer") ? "Syslog TCP Listener" : "Syslog UDP Listener";
	}
}
