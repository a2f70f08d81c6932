/*
 * Keeps an SNMP account's host, port, version and two flags, read from and written to XML
 * attributes on top of the base Account's.
 */
package zalmerio.eye.media.snmp;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;

/** An SNMP agent: host, port, version (1-based) and whether a proxy and the agent address are used. */
@Getter
@Setter
public class SNMPAccount extends Account
{
	private static final long serialVersionUID = 1L;

	protected String host;
	protected String port = "161";
	protected int version = 1;
	protected boolean useProxy;
	protected boolean sendAgentAddress;

	@Override
	public String getType()
	{
		return "snmp";
	}

	@Override
	public String getTypeForDisplay()
	{
		return "SNMP";
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		host = XMLUtil.getAttribute(elem, "host", null);
		port = XMLUtil.getAttribute(elem, "port", "161");
		// version is an int; a missing attribute gives 1, the same as the field default.
		version = XMLUtil.getAttribute(elem, "version", 1);
		useProxy = XMLUtil.getAttribute(elem, "useProxy", false);
		sendAgentAddress = XMLUtil.getAttribute(elem, "sendAgentAddress", false);
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// version and both booleans are boxed and never null, so they are always written. host is
		// skipped while null and reads back as null.
		Object[][] atts = {{"host", host}, {"port", port}, {"version", version}, {"useProxy", useProxy}, {"sendAgentAddress", sendAgentAddress}};
		for (Object[] att : atts)
		{
			if (att[1] != null)
				elem.setAttribute((String) att[0], String.valueOf(att[1]));
		}
		return elem;
	}
}
