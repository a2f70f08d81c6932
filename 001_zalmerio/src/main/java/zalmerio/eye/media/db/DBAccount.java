/*
 * Describes a JDBC database account: driver class, URL, user, password and a driver type. All five
 * are read from and written to the XML configuration element. The constructor names DBMedia as the
 * account's media class; DBMedia opens the connection from these fields. DBAccountBuilder fills
 * the driver type with an XpoDriverInfo type id such as "mysql".
 */
package zalmerio.eye.media.db;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;

/** A database reached over JDBC: driver class, connection URL, user and password. */
@Getter
@Setter
public class DBAccount extends Account {

	private static final long serialVersionUID = 1L;

	protected String driver;
	protected String url;
	protected String user;
	protected String password;
	protected String driverType;

	public DBAccount() {
		// Stores the class name as text, so DBMedia is looked up by name rather than referenced.
		mediaClass = DBMedia.class.getName();
	}

	@Override
	public String getType() {
		return "db";
	}

	@Override
	public String getTypeForDisplay() {
		return "Database";
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		driver = XMLUtil.getAttribute(elem, "driver", null);
		url = XMLUtil.getAttribute(elem, "url", null);
		user = XMLUtil.getAttribute(elem, "user", null);
		password = XMLUtil.getAttribute(elem, "password", null);
		driverType = XMLUtil.getAttribute(elem, "driverType", null);
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Each row pairs an attribute name with its field. Null fields are left out, so reading
		// the element back restores them as null.
		String[][] atts = {{"driver", driver}, {"url", url}, {"user", user}, {"password", password}, {"driverType", driverType}};
		for (String[] att : atts) {
			if (att[1] != null) {
				elem.setAttribute(att[0], att[1]);
			}
		}
		return elem;
	}
}
