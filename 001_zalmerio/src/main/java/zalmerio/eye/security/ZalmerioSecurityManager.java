package zalmerio.eye.security;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import zalmerio.config.Configuration;
import zalmerio.config.SecurityConfigurator;

/** The security settings (SecurityConfig element of Zalmerio.xml), kept as read and written back on save. */
public class ZalmerioSecurityManager implements SecurityConfigurator
{
	protected Element securityElem;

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
		if(securityElem == null) return;
		NamedNodeMap atts = securityElem.getAttributes();
		for(int i = 0; i < atts.getLength(); i++)
		{
			if(!atts.item(i).getNodeName().equals("class")) elem.setAttribute(atts.item(i).getNodeName(), atts.item(i).getNodeValue());
		}
		for(Node n = securityElem.getFirstChild(); n != null; n = n.getNextSibling())
		{
			elem.appendChild(doc.importNode(n, true));
		}
	}

	/** The session timeout in minutes, as set in the sessionTimeout attribute. */
	public String getSessionTimeout()
	{
		return securityElem != null ? securityElem.getAttribute("sessionTimeout") : null;
	}
}
