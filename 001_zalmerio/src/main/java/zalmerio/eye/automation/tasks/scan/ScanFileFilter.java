/*
 * Holds a scan's exclusion list and time interval, and reads and writes them as attributes of a
 * ScanFileFilter XML element. It also merges them into a FileFilterConfiguration, with an
 * exclusion list the caller can extend.
 */
package zalmerio.eye.automation.tasks.scan;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import lombok.Getter;
import lombok.Setter;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.util.XMLUtil;

/** The files a scan takes (ScanFileFilter element): names to exclude and a time interval such as "7d". */
@Getter
@Setter
public class ScanFileFilter implements XmlCofingFile, Serializable
{
	private static final long serialVersionUID = 1L;

	protected String filesToExclude = null;
	protected String timeInterval = null;

	public void setConfiguration(Element elem)
	{
		// The field's current value is passed as the fallback argument of the attribute lookup.
		filesToExclude = XMLUtil.getAttribute(elem, "filesToExclude", filesToExclude);
		timeInterval = XMLUtil.getAttribute(elem, "timeInterval", timeInterval);
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement("ScanFileFilter");
		// A null field writes no attribute at all rather than an empty one.
		if(filesToExclude != null)
			elem.setAttribute("filesToExclude", filesToExclude);
		if(timeInterval != null)
			elem.setAttribute("timeInterval", timeInterval);
		return elem;
	}

	/** The file filter configuration of this filter, with more names to exclude. */
	public FileFilterConfiguration createFileFilterConfiguration(String moreFilesToExclude)
	{
		FileFilterConfiguration conf = new FileFilterConfiguration();
		String exclude = filesToExclude;
		if(moreFilesToExclude != null && !moreFilesToExclude.isEmpty())
			exclude = exclude == null || exclude.isEmpty() ? moreFilesToExclude : exclude + "," + moreFilesToExclude;
		conf.setFilesToExclude(exclude);
		conf.setDateFilter(DateFilterHelper.createDefaultDateFilter(timeInterval));
		return conf;
	}
}
