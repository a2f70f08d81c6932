package zalmerio.eye;

import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/** A data browser that reads its records one after the other. */
public abstract class LinearBrowsingManager implements DataBrowsingManager
{
	public abstract String getId();

	/** Lets go of the data the browser holds. */
	public abstract void dispose();

	/** The {id, name} of each filter collection of the definition element. */
	public String[][] getFilterIdsByElement(Element browserElem)
	{
		List<Element> list = XMLUtil.getElementsByTagName(browserElem, "FilterCollection");
		String[][] result = new String[list.size()][];
		// DOM's getAttribute gives "" for a missing id or name, never null.
		for(int i = 0; i < result.length; i++) result[i] = new String[]{list.get(i).getAttribute("id"), list.get(i).getAttribute("name")};
		return result;
	}
}
