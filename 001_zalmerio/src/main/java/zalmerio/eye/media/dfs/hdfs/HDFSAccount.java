/*
 * Holds a Hadoop name node address, a port that defaults to 8020 and optional client properties,
 * and carries them through the XML configuration. The address is read back only through getHost.
 * The parameters travel as one attribute that ZalmerioUtil converts to and from Properties.
 */
package zalmerio.eye.media.dfs.hdfs;

import java.util.Properties;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/** A Hadoop file system account: name node address, port and extra client parameters. */
public class HDFSAccount extends Account
{
	@Setter
	protected String netAddress;
	/**
	 * 8020 is both the starting value and the fallback when the port attribute is absent on load.
	 */
	@Getter
	@Setter
	protected int port = 8020;
	@Getter
	@Setter
	protected Properties parameters;

	public String getType()
	{
		return "hdfs";
	}

	public String getTypeForDisplay()
	{
		return "HDFS";
	}

	@Override
	public String getHost()
	{
		return netAddress;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		netAddress = XMLUtil.getAttribute(elem, "netAddress", null);
		port = XMLUtil.getAttribute(elem, "port", 8020);
		String params = XMLUtil.getAttribute(elem, "parameters", null);
		// Without a parameters attribute this gives null rather than empty Properties, and
		// getConfiguration then writes no attribute.
		parameters = params != null ? ZalmerioUtil.getPropertiesFromString(params) : null;
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		if (netAddress != null)
			elem.setAttribute("netAddress", netAddress);
		// The port is always written, even at its default, unlike the optional attributes.
		elem.setAttribute("port", String.valueOf(port));
		if (parameters != null)
			elem.setAttribute("parameters", ZalmerioUtil.getStringFromProperties(parameters));
		return elem;
	}
}
