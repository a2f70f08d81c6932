package zalmerio.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The security settings of Zalmerio.xml (SecurityConfig element, its class attribute names the implementation). */
public interface SecurityConfigurator
{
	public void setConfiguration(Element securityElem);

	/**
	 * Writes the current settings back into the security element of the document being saved.
	 */
	public void updateConfiguration(Document doc, Element securityElem);
}
