package zalmerio.eye.media.listeners;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;

/** An account of data the server listens for (syslog, HTTP): the port it listens on. */
@Getter
@Setter
public abstract class ListenerAccount extends Account
{
	protected int port;

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// A missing port reads as 0.
		port = XMLUtil.getAttribute(elem, "port", 0);
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// The port is always written, even when it is 0.
		elem.setAttribute("port", String.valueOf(port));
		return elem;
	}
}
