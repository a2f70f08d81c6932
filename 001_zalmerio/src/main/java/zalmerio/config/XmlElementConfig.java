package zalmerio.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** A settings child element of ZalmeRioConfig (mail, FTP, DB, SNMP) kept as it was read and written back on save. */
public abstract class XmlElementConfig implements XmlCofingFile
{
	protected final String tag;
	protected Element elem;

	protected XmlElementConfig(String tag)
	{
		this.tag = tag;
	}

	public void setConfiguration(Element zalmerioElem)
	{
		NodeList list = zalmerioElem.getElementsByTagName(tag);
		// Only the first matching descendant is kept; with none, getConfiguration writes an empty
		// element.
		elem = list.getLength() > 0 ? (Element)list.item(0) : null;
	}

	public Element getConfiguration(Document doc)
	{
		return elem != null ? (Element)doc.importNode(elem, true) : doc.createElement(tag);
	}

	public String getAttribute(String name)
	{
		// A missing element reads like an absent attribute: an empty string.
		return elem != null ? elem.getAttribute(name) : "";
	}
}
