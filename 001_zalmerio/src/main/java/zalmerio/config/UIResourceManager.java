/*
 * Holds the first UIResources element and owns one images, one strings and one colours manager.
 * Only the colours manager is reconfigured from the element. Saving copies the held element into
 * the target document, or writes an empty one.
 */
package zalmerio.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The UI resources of Zalmerio.xml (UIResources element): UI data, strings and colours. */
public class UIResourceManager implements XmlCofingFile
{
	public static final String UI_RESOURCES_TAG = "UIResources";

	protected Element elem;
	protected ImagesManager imagesManager = new ImagesManager();
	protected StringsManager stringsManager = new StringsManager();
	protected ColorsManager colorsManager = new ColorsManager();

	public void setConfiguration(Element zalmerioElem)
	{
		NodeList list = zalmerioElem.getElementsByTagName(UI_RESOURCES_TAG);
		// With no UIResources element this is null, and the colours manager then falls back to its
		// built-in defaults.
		elem = list.getLength() > 0 ? (Element)list.item(0) : null;
		colorsManager.setConfiguration(elem);
	}

	public Element getConfiguration(Document doc)
	{
		// A deep importNode is needed because the held element belongs to the document it was read
		// from.
		return elem != null ? (Element)doc.importNode(elem, true) : doc.createElement(UI_RESOURCES_TAG);
	}

	public ImagesManager getImagesManager()
	{
		return imagesManager;
	}

	public StringsManager getStringManager()
	{
		return stringsManager;
	}

	public ColorsManager getColorsManager()
	{
		return colorsManager;
	}
}
