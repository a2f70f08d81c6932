/*
 * Holds a Google App Engine email and password and round-trips them through the XML configuration
 * element. Both are read after the base attributes, and absent ones become null. Only non-null
 * values are written back, so an unset field never appears as an attribute.
 */
package zalmerio.eye.media.gae;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;

/** A Google App Engine account. */
public class GAEAccount extends Account
{
	@Getter
	@Setter
	protected String email;
	@Getter
	@Setter
	protected String password;

	public String getType()
	{
		return "gae";
	}

	public String getTypeForDisplay()
	{
		return "GAE";
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		email = XMLUtil.getAttribute(elem, "email", null);
		password = XMLUtil.getAttribute(elem, "password", null);
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		if (email != null)
			elem.setAttribute("email", email);
		if (password != null)
			elem.setAttribute("password", password);
		return elem;
	}
}
