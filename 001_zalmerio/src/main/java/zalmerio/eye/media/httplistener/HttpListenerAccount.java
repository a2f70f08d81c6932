package zalmerio.eye.media.httplistener;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.util.XMLUtil;

/** An HTTP listener: data posted to the server with the listener's token. */
@Getter
@Setter
public class HttpListenerAccount extends ListenerAccount
{
	protected String token;

	public String getType()
	{
		return "httpListener";
	}

	public String getTypeForDisplay()
	{
		return "HTTP Listener";
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		token = XMLUtil.getAttribute(elem, "token", null);
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		if (token != null)
			elem.setAttribute("token", token);
		return elem;
	}
}
