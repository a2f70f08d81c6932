/*
 * Holds an SSH account's address, port, credentials, connection kind and key settings, mapped to
 * and from XML attributes after the base Account's. getHost returns netAddress, so code working
 * through Account sees the network address.
 */
package zalmerio.eye.media.telsh;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;

/** An SSH (SFTP or SCP) account: address, port, user, password or private key. */
@Getter
@Setter
public class TelnetAccount extends Account
{
	private static final long serialVersionUID = 1L;

	protected String netAddress;
	protected int port = 22;
	protected String userName;
	protected String password;
	protected String typeOfConnecion = "SFTP";
	protected String privateKeyPath;
	protected boolean publicKey = false;

	@Override
	public String getType()
	{
		return "ssh";
	}

	@Override
	public String getTypeForDisplay()
	{
		return "SSH";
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
		// port is an int, and defaults to 22 when the attribute is absent.
		port = XMLUtil.getAttribute(elem, "port", 22);
		userName = XMLUtil.getAttribute(elem, "userName", null);
		password = XMLUtil.getAttribute(elem, "password", null);
		// The attribute name keeps the field's spelling typeOfConnecion, so renaming either one
		// stops saved elements from being read.
		typeOfConnecion = XMLUtil.getAttribute(elem, "typeOfConnecion", "SFTP");
		privateKeyPath = XMLUtil.getAttribute(elem, "privateKeyPath", null);
		publicKey = XMLUtil.getAttribute(elem, "publicKey", false);
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// port and publicKey are turned into strings first, so they are always written. A null
		// address, user, password or key path leaves no attribute and reads back as null.
		String[][] atts = {{"netAddress", netAddress}, {"port", String.valueOf(port)}, {"userName", userName}, {"password", password},
				{"typeOfConnecion", typeOfConnecion}, {"privateKeyPath", privateKeyPath}, {"publicKey", String.valueOf(publicKey)}};
		for (String[] att : atts)
		{
			if (att[1] != null)
				elem.setAttribute(att[0], att[1]);
		}
		return elem;
	}
}
