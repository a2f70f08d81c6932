/*
 * Holds the settings of one log-sync node and converts them to and from an XML element.
 * setConfiguration reads the element's attributes and its SyncLogsDirectory, Remote, ProxyRemote,
 * Account, Checksum and NotificationsService children, and getConfiguration writes them back. Java
 * serialization also goes through this XML: writeObject stores getConfiguration's output as one
 * string, and readObject feeds that string back into setConfiguration. A field therefore survives
 * serialization only if both methods handle it. The repository scan settings are shared with each
 * directory configuration, and setParentLogsRepositoryScanConfig links them to an inherited
 * parent.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.log4j.Log4j;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.flux.tasks.notification.SyncLogsNotificationsServiceConfiguration;
import zalmerio.flux.telemetry.MetricsInfo;
import zalmerio.middleware.bl.commons.core.ExecutionType;

@Log4j
@Getter
@Setter
@NoArgsConstructor
public class SyncLogsNodeConfiguration implements Serializable {
	
	private static final long serialVersionUID = 1448124361515409399L;
	
	public static final String SYNC_LOGS_NODE_TAG = "SyncLogsNode";
	public static final String REMOTE_TAG = "Remote";
	public static final String PROXY_REMOTE_TAG = "ProxyRemote";
	
	public static final String REPOSITORY_DIRECTORY_ATT = "repositoryDirectory";
	public static final String KEY_ATT = "key";
	public static final String READ_DATA_THROUGHPUT_ATT = "readDataThroughput";
	
	public static final String NUM_OD_READERS_ATT = "numberOfReaders";
	public static final String MULTI_READERS_ATT = "multiReaders";
	public static final String DATA_BLOCKS_SIZE_ATT = "dataBlocksSize";
	public static final String MAX_QUEUE_SIZE_ATT = "maxQueueSize";
	public static final String THROUGHPUT_TIME_CHECK_ATT = "throughputTimeCheck";
	public static final String FULL_SYNC_ATT = "fullSync";
	public static final String UPSTREAM_ATT = "upstream";
	
	protected ExecutionType executionType;
	
	protected SyncLogsDirectoryConfiguration[] syncDirectoriesConfig = null;
	protected String repositoryDirectory = "";
	protected RemoteXplgAccount remoteAccount;
	protected RemoteXplgAccount[] proxyRemoteAccounts;
	protected Account account;
	protected String key = null;
	/**
	 * Numeric settings use -1 for unset. getConfiguration writes only values above zero.
	 */
	protected int readDataThroughput = -1;
	protected SyncLogsChecksumConfiguration checkSumConfig = null;
	/**
	 * True only when checkSumConfig came from a Checksum child of this node's own element, and
	 * getConfiguration writes the checksum back only then.
	 */
	protected boolean localCheckSum = false;
	/**
	 * Serialization here writes only the XML string, so this field reaches a copy only through
	 * that XML, and only when localScanConf is true.
	 */
	protected transient LogsRepositoryScanConfiguration logsRepositoryScanConfig = null;
	/**
	 * True when this element carried its own scan settings. It decides both whether they are
	 * written back and whether setParentLogsRepositoryScanConfig pushes a config down to the
	 * directories.
	 */
	protected boolean localScanConf = false;
	protected boolean multiReaders = false;
	protected int numberOfReaders = -1;
	protected int dataBlocksSize = -1;
	protected long maxQueueSize = -1;
	protected long throughputTimeCheck = -1;
	protected boolean fullSync = false;
	protected boolean upstream = false;
	
	protected SyncLogsNotificationsServiceConfiguration notificationsServiceConfiguration = null;
	protected MetricsInfo metricsInfo = null;
	
	public void setConfiguration(Element elem) {

		List<Element> list = XMLUtil.getChildsElementsByTagName(elem, "SyncLogsDirectory");
		if(list.isEmpty()) {
			list = XMLUtil.getChildsElementsByTagName(elem, "SyncLogsDirectory");
		}
		
		// The array is rebuilt on each call, so earlier directory settings are replaced. With no
		// matching children it becomes empty, not null.
		syncDirectoriesConfig = new SyncLogsDirectoryConfiguration[list.size()];
		
		for(int i = 0; i < list.size(); i++) {
			Element directoryElem = list.get(i);
			syncDirectoriesConfig[i] = new SyncLogsDirectoryConfiguration();
			syncDirectoriesConfig[i].setConfiguration(directoryElem);
		}
		
		setRepositoryDirectory(XMLUtil.getAttribute(elem, REPOSITORY_DIRECTORY_ATT, ""));
		setKey(XMLUtil.getAttribute(elem, KEY_ATT, null));
		setReadDataThroughput(XMLUtil.getAttribute(elem, READ_DATA_THROUGHPUT_ATT, -1));
		// A missing multiReaders, fullSync or upstream attribute keeps the field's current value
		// rather than resetting it to false.
		setMultiReaders(XMLUtil.getAttribute(elem, MULTI_READERS_ATT, multiReaders));
		
		setNumberOfReaders(XMLUtil.getAttribute(elem, NUM_OD_READERS_ATT, -1));
		
		setDataBlocksSize(XMLUtil.getAttribute(elem, DATA_BLOCKS_SIZE_ATT, -1));
		setMaxQueueSize(XMLUtil.getAttribute(elem, MAX_QUEUE_SIZE_ATT, (long) -1));
		setThroughputTimeCheck(XMLUtil.getAttribute(elem, THROUGHPUT_TIME_CHECK_ATT, (long) -1));
		// Any text other than true, in any letter case, gives false, so "yes" or "1" turn fullSync
		// off.
		setFullSync(XMLUtil.getAttribute(elem, FULL_SYNC_ATT, String.valueOf(isFullSync())).equalsIgnoreCase("true"));
		setUpstream(XMLUtil.getAttribute(elem, UPSTREAM_ATT, String.valueOf(isUpstream())).equalsIgnoreCase("true"));
		
		// Only an Account that Configurator creates as a RemoteXplgAccount is kept. Any other type
		// is ignored and remoteAccount stays as it was.
		Element remoteElem = XMLUtil.getFirstElementByTagName(elem, REMOTE_TAG);
		if(remoteElem != null) {
			Element remoteAccountElem = XMLUtil.getFirstElementByTagName(remoteElem, "Account");
			if(remoteAccountElem != null) {
				Account acc = (Account) Configurator.createInstance(remoteAccountElem);
				if(acc instanceof RemoteXplgAccount) {
					this.remoteAccount = (RemoteXplgAccount) acc;
					this.remoteAccount.setConfiguration(remoteAccountElem);
				}
			}
		}
		
		// Each Account under ProxyRemote that is a RemoteXplgAccount is configured and kept in
		// document order. If none qualify, proxyRemoteAccounts is left unchanged.
		remoteElem = XMLUtil.getFirstElementByTagName(elem, PROXY_REMOTE_TAG);
		if(remoteElem != null) {
			list = XMLUtil.getChildsElementsByTagName(remoteElem, "Account");
			List<RemoteXplgAccount> proxyAccounts = new ArrayList<RemoteXplgAccount>();
			for (Element element : list) {
				if(element != null) {
					Account acc = (Account) Configurator.createInstance(element);
					if(acc instanceof RemoteXplgAccount){
						RemoteXplgAccount proxyRemoteAccount = (RemoteXplgAccount) acc;
						proxyRemoteAccount.setConfiguration(element);
						proxyAccounts.add(proxyRemoteAccount);
					}
				}
			}
			if(!proxyAccounts.isEmpty()) {
				this.proxyRemoteAccounts = proxyAccounts.toArray(new RemoteXplgAccount[0]);
			}
		}
		
		// Unlike the remote entries, any non-null Account type is accepted here.
		Element accountElem = XMLUtil.getFirstElementByTagName(elem, "Account");
		if(accountElem != null) {
			Account acc = (Account) Configurator.createInstance(accountElem);
			if(acc != null) {
				acc.setConfiguration(accountElem);
				this.account = acc;
			}
		}
		
		Element checksumElem = XMLUtil.getFirstElementByTagName(elem, "Checksum");
		if(checksumElem != null) {
			SyncLogsChecksumConfiguration checksumConfig = new SyncLogsChecksumConfiguration();
			checksumConfig.setConfiguration(checksumElem);
			checkSumConfig = checksumConfig;
			localCheckSum = true;
		}
		
		// A null result marks the scan settings as not local, and that null is still handed to
		// every directory below.
		logsRepositoryScanConfig = LogsRepositoryScanConfiguration.createLogsRepositoryScanConfiguration(elem);
		localScanConf = logsRepositoryScanConfig != null;
		
		if(syncDirectoriesConfig != null) {
			for (SyncLogsDirectoryConfiguration syncLogsDirectoryConfiguration : syncDirectoriesConfig) {
				// Every directory receives this same instance, so a parent link set on it later
				// through setParentLogsRepositoryScanConfig reaches them too.
				syncLogsDirectoryConfiguration.setParentLogsRepositoryScanConfig(logsRepositoryScanConfig);
			}	
		}
		
		Element notificationsElem = XMLUtil.getFirstElementByTagName(elem, "NotificationsService");
		if(notificationsElem != null) {
			SyncLogsNotificationsServiceConfiguration serviceConfig = new SyncLogsNotificationsServiceConfiguration();
			serviceConfig.setConfiguration(notificationsElem);
			setNotificationsServiceConfiguration(serviceConfig);
		}
	}
	
	public Element getConfiguration(Document doc) {
		// Builds a fresh element whose children always come in this order: directories, checksum,
		// scan settings, Remote, ProxyRemote, Account, NotificationsService.
		Element elem = doc.createElement(SYNC_LOGS_NODE_TAG);
		// Positive-only checks drop both 0 and -1. For example, numberOfReaders 0 is not written
		// and reads back as -1.
		if(readDataThroughput > 0) {
			elem.setAttribute(READ_DATA_THROUGHPUT_ATT, String.valueOf(readDataThroughput));
		}
		if(getKey() != null) {
			elem.setAttribute(KEY_ATT, getKey());
		}
		if(numberOfReaders > 0) {
			elem.setAttribute(NUM_OD_READERS_ATT, String.valueOf(numberOfReaders));
		}
		if(dataBlocksSize > 0) {
			elem.setAttribute(DATA_BLOCKS_SIZE_ATT, String.valueOf(dataBlocksSize));
		}
		if(maxQueueSize > 0) {
			elem.setAttribute(MAX_QUEUE_SIZE_ATT, String.valueOf(maxQueueSize));
		}
		if(throughputTimeCheck > 0) {
			elem.setAttribute(THROUGHPUT_TIME_CHECK_ATT, String.valueOf(throughputTimeCheck));
		}
		if(multiReaders) {
			elem.setAttribute(MULTI_READERS_ATT, String.valueOf(true));
		}
		if(isFullSync()) {
			elem.setAttribute(FULL_SYNC_ATT, String.valueOf(true));
		}
		if(isUpstream()) {
			elem.setAttribute(UPSTREAM_ATT, String.valueOf(true));
		}
		
		if(syncDirectoriesConfig != null) {
			for (SyncLogsDirectoryConfiguration syncLogsDirectoryConfiguration : syncDirectoriesConfig) {
				Element e = syncLogsDirectoryConfiguration.getConfiguration(doc);
				if(e != null) {
					elem.appendChild(e);
				}
			}
		}
		// repositoryDirectory is written even when it is empty, as an empty attribute, since only
		// null is skipped.
		if(getRepositoryDirectory() != null) {
			elem.setAttribute(REPOSITORY_DIRECTORY_ATT, getRepositoryDirectory());
		}
		if(localCheckSum && checkSumConfig != null) {
			Element e = checkSumConfig.getConfiguration(doc);
			if(e != null) {
				elem.appendChild(e);
			}
		}
		
		if(localScanConf && logsRepositoryScanConfig != null) {
			Element e = this.logsRepositoryScanConfig.getConfiguration(doc);
			if(e != null) {
				elem.appendChild(e);
			}
		}
		
		// If the account yields no element, the Remote wrapper is dropped as well.
		if(remoteAccount != null) {
			Element remoteElem = doc.createElement(REMOTE_TAG);
			Element accElem = remoteAccount.getConfiguration(doc);
			if(accElem != null) {
				remoteElem.appendChild(accElem);
				elem.appendChild(remoteElem);
			}
		}
		
		// ProxyRemote is written even if every proxy account yields null, which leaves an empty
		// element.
		if(proxyRemoteAccounts != null && proxyRemoteAccounts.length > 0) {
			Element remoteElem = doc.createElement(PROXY_REMOTE_TAG);
			for (RemoteXplgAccount proxyAccount : proxyRemoteAccounts) {
				 Element accElem = proxyAccount.getConfiguration(doc);
				 if(accElem != null) {
					 remoteElem.appendChild(accElem);
				 }
			}
			elem.appendChild(remoteElem);
		}
		
		if(account != null) {
			Element accElem = account.getConfiguration(doc);
			if(accElem != null) {
				elem.appendChild(accElem);
			}	
		}
		
		if(getNotificationsServiceConfiguration() != null) {
			Element serviceElem = getNotificationsServiceConfiguration().getConfiguration(doc);
			if(serviceElem != null) {
				elem.appendChild(serviceElem);
			}
		}
		return elem;
	}
	
	/**
	 * A null parent does nothing. Without local settings, an empty config is created so that the
	 * parent's values can be inherited through it.
	 */
	public void setParentLogsRepositoryScanConfig(LogsRepositoryScanConfiguration parent) {
		if(parent == null) {
			return;
		}
		if(logsRepositoryScanConfig == null) {
			logsRepositoryScanConfig = new LogsRepositoryScanConfiguration();
		}
		logsRepositoryScanConfig.setParentRepositoryScanConfig(parent);
		
		// With local settings, the directories already share logsRepositoryScanConfig from
		// setConfiguration. Without them, they hold null or an older object and must be pointed at
		// this one.
		if(!localScanConf && syncDirectoriesConfig != null) {
			for (SyncLogsDirectoryConfiguration syncLogsDirectoryConfiguration : syncDirectoriesConfig) {
				syncLogsDirectoryConfiguration.setParentLogsRepositoryScanConfig(logsRepositoryScanConfig);
			}
		}
	}
	
	
	/**
	 * Deserialization runs no field initializers of this class, so before setConfiguration the
	 * fields hold 0, false or null rather than -1 or "". An empty string leaves them that way, and
	 * parse or configuration errors are logged and swallowed.
	 */
	private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
    	String str = (String) aInputStream.readObject();
    	try {
			if(StringUtils.isNotEmpty(str)) {
				Element elem = XMLUtil.parseString(str);
				if(elem != null) {
					setConfiguration(elem);
				}
			}
		} catch (Exception e) {	
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Writes exactly one String object. If building the XML fails, the error is logged and an
	 * empty string is written, which readObject treats as no configuration.
	 */
	private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
		String str = null;
		try {
			Document doc = XMLUtil.buildXml();
			if(doc != null) {
				Element elem = getConfiguration(doc);
				if(elem != null) {
					str = XMLUtil.getXml(elem, true);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		aOutputStream.writeObject(str == null ? "" : str);
    }
	
}
