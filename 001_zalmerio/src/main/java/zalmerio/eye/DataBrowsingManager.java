package zalmerio.eye;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A browser of data (a log, a merged log), built from its definition element (class named by its classKey). */
public interface DataBrowsingManager
{
	/**
	 * Loads the browser from its definition, to the extent the request asks.
	 */
	public void setConfiguration(Element elem, LbmRequest lbmRequest) throws Exception;

	public Element getConfiguration(Document doc);
}
