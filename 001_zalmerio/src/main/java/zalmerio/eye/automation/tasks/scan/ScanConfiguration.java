package zalmerio.eye.automation.tasks.scan;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import lombok.Getter;
import lombok.Setter;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

/**
 * How a directory scan runs (ScanConfiguration element): how deep it goes, from which directory modification time on,
 * and where the logs it finds go (application, removal of empty nodes).
 */
@Getter
@Setter
public class ScanConfiguration implements XmlCofingFile, Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String SCAN_CONFIGURATION_TAG = "ScanConfiguration";

	/**
	 * Depth of the scan. 1 reads only the top directory's files, because entering a subdirectory
	 * needs a level above 1.
	 */
	protected int subdirsScanLevel = 1000;
	/**
	 * Zero or less turns the modification filter off in ScanDirectoryRunner.
	 */
	protected long minDirectoriesLastModified = -1;
	protected String onlineLogsApplication = null;
	protected boolean removeEmptyNodes = false;

	public void setConfiguration(Element elem)
	{
		// Absent attributes keep the current values.
		subdirsScanLevel = XMLUtil.getAttribute(elem, "subdirsScanLevel", subdirsScanLevel);
		onlineLogsApplication = XMLUtil.getAttribute(elem, "onlineLogsApplication", onlineLogsApplication);
		removeEmptyNodes = XMLUtil.getAttribute(elem, "removeEmptyNodes", removeEmptyNodes);
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(SCAN_CONFIGURATION_TAG);
		elem.setAttribute("subdirsScanLevel", String.valueOf(subdirsScanLevel));
		// Left out when null, so reading it back keeps null.
		if(onlineLogsApplication != null)
			elem.setAttribute("onlineLogsApplication", onlineLogsApplication);
		elem.setAttribute("removeEmptyNodes", String.valueOf(removeEmptyNodes));
		return elem;
	}
}
