package zalmerio.eye.security;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import zalmerio.config.Configuration;
import zalmerio.config.SecurityConfigurator;
import zalmerio.eye.jaas.base.ZalmerioMemoryRealm;
import zalmerio.eye.jaas.base.ZalmerioRealm;
import zalmerio.eye.jaas.db.ZalmerioDBRealm;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.util.XMLUtil;

/**
 * The security settings (SecurityConfig element of Zalmerio.xml), kept as read and written back on save, and the realm
 * its Realm element names: the users, groups and policies XML files under the root, or, when it holds an Account
 * element, the database of that account (polled every updateInterval ms when set).
 */
public class ZalmerioSecurityManager implements SecurityConfigurator
{
	private static Logger log = Logger.getLogger(ZalmerioSecurityManager.class);

	protected Element securityElem;
	protected ZalmerioRealm zalmerioRealm;

	public static ZalmerioSecurityManager getInstance()
	{
		return (ZalmerioSecurityManager)Configuration.getInstance().getSecurityConfigurator();
	}

	public void setConfiguration(Element securityElem)
	{
		this.securityElem = securityElem;
	}

	public void updateConfiguration(Document doc, Element elem)
	{
		// Nothing is written when no configuration was set.
		if(securityElem == null) return;
		NamedNodeMap atts = securityElem.getAttributes();
		for(int i = 0; i < atts.getLength(); i++)
		{
			// The class attribute is skipped; every other attribute is copied as read.
			if(!atts.item(i).getNodeName().equals("class")) elem.setAttribute(atts.item(i).getNodeName(), atts.item(i).getNodeValue());
		}
		for(Node n = securityElem.getFirstChild(); n != null; n = n.getNextSibling())
		{
			// importNode with deep true copies each child into doc, since nodes from another
			// document cannot be appended directly.
			elem.appendChild(doc.importNode(n, true));
		}
	}

	/** The session timeout in minutes, as set in the sessionTimeout attribute. */
	public String getSessionTimeout()
	{
		return securityElem != null ? securityElem.getAttribute("sessionTimeout") : null;
	}

	/** The realm of the configuration, read on first use and again whenever its files changed. */
	public synchronized ZalmerioRealm getZalmerioRealm()
	{
		// The realm kind is fixed at first use. An Account element under Realm picks the database
		// realm; otherwise the users, groups and policies files under the root path are used.
		if(zalmerioRealm == null)
		{
			Element realmElem = XMLUtil.getElementByTagName(securityElem, "Realm");
			Element accountElem = XMLUtil.getElementByTagName(realmElem, "Account");
			if(accountElem != null)
			{
				DBAccount account = new DBAccount();
				account.setConfiguration(accountElem);
				ZalmerioDBRealm realm = new ZalmerioDBRealm(account);
				// updateInterval is 0 when the attribute is absent.
				realm.startUpdateRealm(XMLUtil.getAttribute(realmElem, "updateInterval", 0L));
				zalmerioRealm = realm;
			}
			else
			{
				String root = Configuration.ZALMERIO_ROOT_PATH;
				zalmerioRealm = new ZalmerioMemoryRealm(new File(root + realmElem.getAttribute("users")), new File(root + realmElem.getAttribute("groups")),
						new File(root + realmElem.getAttribute("policies")));
			}
			// A failed load is logged and the realm kept, so later calls do not build it again.
			try
			{
				zalmerioRealm.load();
			}
			catch(Exception e)
			{
				log.error("Failed to load the realm", e);
			}
		}
		else
		{
			// Later calls only ask the realm to check for changes; the returned flag is not used
			// here.
			zalmerioRealm.isRealmChanged(true);
		}
		return zalmerioRealm;
	}
}
