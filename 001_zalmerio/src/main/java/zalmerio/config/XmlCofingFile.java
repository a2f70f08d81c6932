package zalmerio.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A part of the configuration that reads itself from an XML element and writes itself back. */
public interface XmlCofingFile
{
	/**
	 * Given the whole Zalmerio.xml element; implementations find their own tag in it.
	 */
	public void setConfiguration(Element elem);

	public Element getConfiguration(Document doc);
}
