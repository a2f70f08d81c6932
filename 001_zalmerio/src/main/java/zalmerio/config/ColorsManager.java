/*
 * Rebuilds the default colours on each configuration and replaces them only when mergeBgColors is
 * non-empty; "#111,#222" becomes two entries, split without trimming spaces.
 */
package zalmerio.config;

import org.w3c.dom.Element;

/** The colours of the UIResources element. */
public class ColorsManager
{
	protected DefaultColorConfig defColorMgr = new DefaultColorConfig();

	public void setConfiguration(Element uiResourcesElem)
	{
		defColorMgr = new DefaultColorConfig();
		if(uiResourcesElem != null)
		{
			String colors = uiResourcesElem.getAttribute("mergeBgColors");
			if(colors != null && colors.length() > 0) defColorMgr.setDefMergeBgColors(colors.split(","));
		}
	}

	public DefaultColorConfig getDefColorMgr()
	{
		return defColorMgr;
	}
}
