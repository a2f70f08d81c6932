/*
 * Maps a RepositoryLogsScan XML element to and from settings that hold whether logs are scanned,
 * the parent module id, path and application, and a list of ScanConfiguration children. The
 * getters that take a boolean fill in unset values by walking up the parentRepositoryScanConfig
 * chain. The static factory builds an instance from a RepositoryLogsScan element or, failing that,
 * from a bare ScanConfiguration element with scanning turned on.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.scan.ScanConfiguration;
import zalmerio.eye.util.XMLUtil;

public class LogsRepositoryScanConfiguration implements Serializable {
	private static final long serialVersionUID = 7060665743505335602L;
	public static final String REPOSITORY_LOGS_SCAN_TAG = "RepositoryLogsScan";
	public static final String SCAN_LOGS_ATT = "scanLogs";
	public static final String SCAN_PARENT_ID_ATT = "scanParentId";
	public static final String SCAN_PARENT_PATH_ATT = "scanParentPath";
	public static final String SCAN_PARENT_APPLICATION_ATT = "scanParentApplication";

	@Getter
	@Setter
	protected boolean scanLogs = false;
	@Getter
	@Setter
	protected String parentModuleId = null;
	@Getter
	@Setter
	protected String parentPath = null;
	/**
	 * Set only by setConfiguration. When it is true, isScanLogs(true) uses this instance's own
	 * flag instead of asking the parent.
	 */
	protected boolean localScan = false;
	@Getter
	@Setter
	protected LogsRepositoryScanConfiguration parentRepositoryScanConfig = null;
	@Getter
	@Setter
	protected ScanConfiguration[] scanList = null;
	@Getter
	@Setter
	protected String parentApplication = null;

	public void setConfiguration(Element elem) {
		// get list of scan configurations
		List<Element> list = XMLUtil.getChildsElementsByTagName(elem, "ScanConfiguration");
		// An element with no ScanConfiguration children gives an empty array, not null.
		// getScanList(true) then returns that empty array and never asks the parent.
		scanList = new ScanConfiguration[list.size()];
		for (int i = 0; i < list.size(); i++) {
			Element scanElem = list.get(i);

			scanList[i] = new ScanConfiguration();
			scanList[i].setConfiguration(scanElem);
		}

		// The current field value is passed as the default, so a missing attribute keeps whatever
		// was set before.
		setScanLogs(XMLUtil.getAttribute(elem, SCAN_LOGS_ATT, scanLogs));
		localScan = true;

		setParentModuleId(XMLUtil.getAttribute(elem, SCAN_PARENT_ID_ATT, parentModuleId));
		setParentPath(XMLUtil.getAttribute(elem, SCAN_PARENT_PATH_ATT, parentPath));

		// Unlike the lines above, null is passed as the default here instead of the current field
		// value.
		setParentApplication(XMLUtil.getAttribute(elem, SCAN_PARENT_APPLICATION_ATT, null));

	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(REPOSITORY_LOGS_SCAN_TAG);
		if (scanList != null)
			for (ScanConfiguration scanConfiguration : scanList) {
				Element e = scanConfiguration.getConfiguration(doc);
				if (e != null)
					elem.appendChild(e);
			}

		// scanLogs is always written, while the other attributes are written only when they are
		// non-null.
		elem.setAttribute(SCAN_LOGS_ATT, String.valueOf(isScanLogs()));
		if (parentModuleId != null)
			elem.setAttribute(SCAN_PARENT_ID_ATT, getParentModuleId());
		if (parentPath != null)
			elem.setAttribute(SCAN_PARENT_PATH_ATT, getParentPath());

		if (getParentApplication() != null) {
			elem.setAttribute(SCAN_PARENT_APPLICATION_ATT, getParentApplication());
		}

		return elem;
	}

	/**
	 * @param checkForParent
	 * @return if logs needed to be scanned
	 */
	public boolean isScanLogs(boolean checkForParent) {

		boolean result = isScanLogs();
		// Inheritance depends on localScan and not on the value: a parsed config whose scanLogs is
		// false still stops the lookup at this level.
		if (!localScan && checkForParent) {
			if (parentRepositoryScanConfig != null) {
				result = parentRepositoryScanConfig.isScanLogs(true);
			}
		}
		return result;
	}

	/**
	 * @param checkForParent
	 * @return parent module id or null
	 */
	public String getParentModuleId(boolean checkForParent) {

		String result = getParentModuleId();
		// Null means unset, so the recursion climbs until it finds a non-null value or runs out of
		// parents.
		if (result == null && checkForParent) {
			if (parentRepositoryScanConfig != null) {
				result = parentRepositoryScanConfig.getParentModuleId(true);
			}
		}
		return result;
	}

	/**
	 * @param checkForParent
	 * @return parent application or null
	 */
	public String getParentApplication(boolean checkForParent) {
		String result = getParentApplication();
		if (result == null && checkForParent) {
			if (parentRepositoryScanConfig != null) {
				result = parentRepositoryScanConfig.getParentApplication(true);
			}
		}
		return result;
	}

	/**
	 * @param checkForParent
	 * @return scan list or null
	 */
	public ScanConfiguration[] getScanList(boolean checkForParent) {
		ScanConfiguration[] result = scanList;
		if (result == null && checkForParent) {
			// The parent is asked only if its own local flag is true, not its inherited one. An
			// inherited empty list becomes null. For example, a child with no list whose parent
			// has scanLogs true and a zero-length list gets null.
			if (parentRepositoryScanConfig != null && parentRepositoryScanConfig.isScanLogs()) {
				result = parentRepositoryScanConfig.getScanList(true);
				if (result != null && result.length == 0)
					result = null;
			}
		}
		return result;
	}

	/**
	 * A RepositoryLogsScan child is preferred. When neither that tag nor a ScanConfiguration tag
	 * is found, the result is null.
	 */
	public static LogsRepositoryScanConfiguration createLogsRepositoryScanConfiguration(Element elem) {
		Element repScanConfElem = XMLUtil.getFirstElementByTagName(elem, LogsRepositoryScanConfiguration.REPOSITORY_LOGS_SCAN_TAG);
		if (repScanConfElem != null) {
			LogsRepositoryScanConfiguration conf = new LogsRepositoryScanConfiguration();

			conf.setConfiguration(repScanConfElem);

			return conf;
		}

		Element scanConfElem = XMLUtil.getFirstElementByTagName(elem, "ScanConfiguration");
		if (scanConfElem != null) {
			ScanConfiguration conf = new ScanConfiguration();

			conf.setConfiguration(scanConfElem);

			// localScan stays false on this path, so if a parent is set later, isScanLogs(true)
			// still takes the parent's flag over the true set here.
			LogsRepositoryScanConfiguration logsRepositoryScanConfig = new LogsRepositoryScanConfiguration();

			logsRepositoryScanConfig.setScanList(new ScanConfiguration[] { conf });
			logsRepositoryScanConfig.setScanLogs(true);

			return logsRepositoryScanConfig;
		}

		return null;
	}

}
