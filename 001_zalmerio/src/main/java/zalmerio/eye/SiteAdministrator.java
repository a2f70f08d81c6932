package zalmerio.eye;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/** Writes ZalmeRio definition files: the ZalmeRio root element and saving a document. */
public class SiteAdministrator
{
	public static final String ZALMERIO_TAG = "ZalmeRio";

	/** A new ZalmeRio element (in a new document, not yet its root) of the current version. */
	public Element createZalmerioElement() throws Exception
	{
		Document doc = XMLUtil.buildXml();
		// The element belongs to doc but is not appended. The caller must append it, e.g. as the
		// root, before saving.
		Element elem = doc.createElement(ZALMERIO_TAG);
		elem.setAttribute("version", zalmerio.config.Configuration.getVersion());
		return elem;
	}

	public Document buildXml() throws Exception
	{
		return XMLUtil.buildXml();
	}

	public void saveXml(Document doc, String file) throws Exception
	{
		XMLUtil.saveXml(doc, new File(file));
	}
}
