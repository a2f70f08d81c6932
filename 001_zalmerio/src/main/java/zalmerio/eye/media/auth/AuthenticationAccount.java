/*
 * Holds the user and password for accounts that open local or network paths. It carries them
 * through the account's XML configuration: both attributes are read after the base account's, and
 * only the set ones are written back.
 */
package zalmerio.eye.media.auth;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;

/** An account whose credentials open local or network paths: user and password. */
@Getter
@Setter
public abstract class AuthenticationAccount extends Account
{
	private static final long serialVersionUID = 1L;

	protected String user;
	protected String password;

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// A missing attribute sets the field to null, so loading always replaces any earlier
		// value.
		user = XMLUtil.getAttribute(elem, "user", null);
		password = XMLUtil.getAttribute(elem, "password", null);
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// Null fields are skipped, so an unset credential writes no attribute instead of
		// String.valueOf's text "null".
		Object[][] atts = {{"user", user}, {"password", password}};
		for (Object[] att : atts)
		{
			if (att[1] != null)
				elem.setAttribute((String) att[0], String.valueOf(att[1]));
		}
		return elem;
	}
}
