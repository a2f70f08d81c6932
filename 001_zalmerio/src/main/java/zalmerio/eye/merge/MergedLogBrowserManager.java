package zalmerio.eye.merge;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;

/** A log made of the records of several logs, merged by time. */
public class MergedLogBrowserManager extends LogBrowsingManager
{
	protected LogBrowsingManager[] externalLogBrowsers = null;
	protected MergeBrowserInfo mergeBrowserInfo = new MergeBrowserInfo();

	public void setExternalLogBrowsers(LogBrowsingManager[] lbms)
	{
		// The ids are kept in step with the given logs so that the configuration saves them. lbms
		// must not be null.
		externalLogBrowsers = lbms;
		String[] ids = new String[lbms.length];
		for(int i = 0; i < lbms.length; i++) ids[i] = lbms[i].getId();
		mergeBrowserInfo.setLogBrowsersIds(ids);
		mergeBrowserInfo.setLogBrowsers(lbms);
	}

	public void setLogBrowsersIds(String[] ids)
	{
		// Both caches are cleared so the logs are loaded again from the new ids. A null array
		// means no logs.
		externalLogBrowsers = null;
		mergeBrowserInfo.setLogBrowsersIds(ids == null ? new String[0] : ids);
		mergeBrowserInfo.setLogBrowsers(null);
	}

	public String[] getLogBrowsersIds()
	{
		return mergeBrowserInfo.getLogBrowsersIds();
	}

	/** The merged logs given to this one, or those its ids name. */
	public LogBrowsingManager[] getLogBrowsers()
	{
		return externalLogBrowsers != null ? externalLogBrowsers : mergeBrowserInfo.getLogBrowsers();
	}

	public MergeBrowserInfo getMergeBrowserInfo()
	{
		return mergeBrowserInfo;
	}

	/** The legend shows each merged log in its colour; the colours are kept by the customization manager. */
	public void updateLegend()
	{
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// Saved as a MergeLogBrowser element without classKey, with one MergeLogData child per id,
		// in id order.
		doc.renameNode(elem, null, "MergeLogBrowser");
		elem.removeAttribute("classKey");
		for(String id : getLogBrowsersIds())
		{
			Element e = doc.createElement("MergeLogData");
			e.setAttribute("logId", id);
			elem.appendChild(e);
		}
		return elem;
	}
}
