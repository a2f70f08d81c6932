/*
 * A listener account whose type string is stored and persisted, so one class serves both the UDP
 * and TCP syslog listeners.
 */
package zalmerio.eye.media.syslog;

import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.util.XMLUtil;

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
		// Any type other than exactly "syslogTcpServer" is shown as UDP.
		return type.equals("syslogTcpServer") ? "Syslog TCP Listener" : "Syslog UDP Listener";
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// A missing type attribute falls back to UDP.
		type = XMLUtil.getAttribute(elem, "type", "syslogUdpServer");
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("type", type);
		return elem;
	}
}
