/*
 * Reads and writes the SyncLogsConfiguration XML tree: thread count, repository, checksum,
 * repository scan settings, proxy remote accounts, notifications service and one entry per
 * SyncLogsNode child. load parses a file and hands its first SyncLogsConfiguration element to
 * setConfiguration. Nodes get the checksum and notifications objects by reference, and
 * getConfiguration checks that identity so a shared service is written once. Scan settings may
 * come from the element itself or from a parent passed in later.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.flux.tasks.notification.SyncLogsNotificationsServiceConfiguration;

@Log4j
@Getter
@Setter
public class SyncLogsConfiguration 
{
	public static final String		SYNC_LOGS_TAG = "SyncLogsConfiguration";
	public static final String		PROXY_REMOTE_TAG = "ProxyRemote";
	
	public static final String		REPOSITORY_DIRECTORY_ATT = "repositoryDirectory";
	public static final String		NUMBER_OF_THREADS_ATT = "numberOfThreads";
	public static final String		SCAN_LOGS_ATT = "scanLogs";
	public static final String		SCAN_PARENT_ID_ATT = "scanParentId";
	
	/**
	 * An instance field read from properties when the object is built, defaulting to 10; it is the
	 * fallback when numberOfThreads is missing.
	 */
	public int MAX_NUMBER_OF_THREADS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.tasks.SyncLogsTask", 10);
	
	/**
	 * Maximum number of threads to use
	 */
	protected int maxNumberOfThreadsToUse = -1;
	/**
	 * Repository configuration
	 */
	protected SyncLogsRepositoryConfiguration repositoryConfig = null;
	/**
	 * Nodes configuration
	 */
	protected List<SyncLogsNodeConfiguration> nodesConfig = new ArrayList<SyncLogsNodeConfiguration>();
	/**
	 * Checksum configuration
	 */
	protected SyncLogsChecksumConfiguration checkSumConfig = null;
	/**
	 * Logs repository scan configuration
	 */
	protected transient LogsRepositoryScanConfiguration logsRepositoryScanConfig = null;
	/**
	 * Proxy support for remote accounts 
	 */
	protected RemoteXplgAccount[] proxyRemoteAccounts;
	/**
	 * Notifications service configuration
	 */
	SyncLogsNotificationsServiceConfiguration notificationsServiceConfiguration=null;
	/**
	 * Is the local scan configuration used 
	 */
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	protected boolean localScanConf = false;

	/**
	 * Checksum and notifications are parsed before the node loop because each node is handed them
	 * before parsing its own element.
	 */
	public void setConfiguration(Element elem)
	{
		Element directoryElem = XMLUtil.getFirstElementByTagName(elem, "SyncLogsRepository");
		
		this.setMaxNumberOfThreadsToUse(XMLUtil.getAttribute(elem, NUMBER_OF_THREADS_ATT, MAX_NUMBER_OF_THREADS));
		
		if(directoryElem!=null)
		{
			repositoryConfig = new SyncLogsRepositoryConfiguration();
			repositoryConfig.setConfiguration(directoryElem);
		}
		
		Element 						checksumElem = XMLUtil.getFirstElementByTagName(elem, SyncLogsChecksumConfiguration.CHECKSUM_TAG);
		SyncLogsChecksumConfiguration 	checksumConfig = null;
		
		if(checksumElem!=null)
		{
			checksumConfig = new SyncLogsChecksumConfiguration();
			checksumConfig.setConfiguration(checksumElem);
			
			// Without a Checksum element, the previous checkSumConfig is kept, which is null on a
			// new object.
			this.checkSumConfig = checksumConfig;
		}
		
		logsRepositoryScanConfig = LogsRepositoryScanConfiguration.createLogsRepositoryScanConfiguration(elem);
		// Records whether scan settings came from this element. getConfiguration writes them only
		// in that case, and setParentLogsRepositoryScanConfig re-parents the nodes only when this
		// is false.
		localScanConf = (logsRepositoryScanConfig != null);
		
		Element remoteElem = XMLUtil.getFirstElementByTagName(elem, PROXY_REMOTE_TAG);
		if(remoteElem != null)
		{
			List<Element> 		list = XMLUtil.getChildsElementsByTagName(remoteElem, "Account");
			final ArrayList<RemoteXplgAccount>	proxyAccounts = new ArrayList<RemoteXplgAccount>();
			RemoteXplgAccount					proxyRemoteAccount;
			
			for (Element element : list) 
			{
				// Accounts whose created instance is not a RemoteXplgAccount are skipped. If none
				// qualify, proxyRemoteAccounts keeps its previous value.
				Account acc = (Account)Configurator.createInstance(element);
				if(acc instanceof RemoteXplgAccount)
				{
					proxyRemoteAccount = (RemoteXplgAccount)acc;
					proxyRemoteAccount.setConfiguration(element);
					
					proxyAccounts.add(proxyRemoteAccount);
				}
			}
			
			if(!proxyAccounts.isEmpty())
				this.proxyRemoteAccounts = proxyAccounts.toArray(new RemoteXplgAccount[0]);
		}
		
		Element notificationsElem = XMLUtil.getFirstElementByTagName(elem, "NotificationsService");
		if(notificationsElem != null)
		{
			SyncLogsNotificationsServiceConfiguration serviceConfig = new SyncLogsNotificationsServiceConfiguration();
			serviceConfig.setConfiguration(notificationsElem);
			this.setNotificationsServiceConfiguration(serviceConfig);
		}
		
		// Nodes are appended to the existing list, so each call adds to the nodes from earlier
		// calls.
		List<Element> 				list = XMLUtil.getChildsElementsByTagName(elem, "SyncLogsNode");
		SyncLogsNodeConfiguration 	node;
		for (Element e : list) 
		{
			node = new SyncLogsNodeConfiguration();
			// Shared by reference, not copied; getConfiguration relies on this identity.
			node.setCheckSumConfig(checkSumConfig);
			node.setNotificationsServiceConfiguration(this.notificationsServiceConfiguration);
			node.setConfiguration(e);
			
			// The parent scan configuration is set after the node has parsed its own element.
			node.setParentLogsRepositoryScanConfig(logsRepositoryScanConfig);
			nodesConfig.add(node);
		}
		
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(SYNC_LOGS_TAG);
		
		// Always written, including the -1 a never-configured object holds.
		elem.setAttribute(NUMBER_OF_THREADS_ATT,String.valueOf(this.getMaxNumberOfThreadsToUse()));
		
		if(repositoryConfig != null)
		{
			Element e = repositoryConfig.getConfiguration(doc);
			if(e!=null)
				elem.appendChild(e);
		}
		
		if(this.checkSumConfig != null)
		{
			Element e = this.checkSumConfig.getConfiguration(doc);
			if(e!=null)
				elem.appendChild(e);
		}
		
		if(localScanConf && logsRepositoryScanConfig != null)
		{
			Element e = logsRepositoryScanConfig.getConfiguration(doc);
			if(e!=null)
				elem.appendChild(e);
		}
		
		if(this.nodesConfig!=null && !nodesConfig.isEmpty())
		{
			boolean sameNotification;
			for (SyncLogsNodeConfiguration node : nodesConfig) 
			{
				// a node sharing the global notifications service does not write its own copy
				sameNotification = (node.getNotificationsServiceConfiguration() == this.getNotificationsServiceConfiguration());
				// The node's reference is cleared only while it writes itself and is restored
				// afterwards. When both references are null, the check is true and null is
				// restored, which changes nothing.
				if(sameNotification)
					node.setNotificationsServiceConfiguration(null);
					
				Element e = node.getConfiguration(doc);
				if(e!=null)
					elem.appendChild(e);
				
				if(sameNotification)
					node.setNotificationsServiceConfiguration(this.getNotificationsServiceConfiguration());
			}
		}
		
		// The global service is appended after the nodes, as a single element.
		if(this.getNotificationsServiceConfiguration() != null)
		{
			Element serviceElem = this.getNotificationsServiceConfiguration().getConfiguration(doc);
			if(serviceElem != null)
				elem.appendChild(serviceElem);
		}
		return elem;
	}

	public boolean load(String file)
	{
		// A null path or a missing file only logs at debug level and returns false.
		if(file == null)
		{
			if(log.isDebugEnabled())
				log.debug("No sync logs configuration file defined");
			return false;
		}
			
		
		if(!new File(file).exists())
		{
			if(log.isDebugEnabled())
				log.debug("Logs sync configuration file " + file + " does not exist");
			return false;
		}
			
		try 
		{
			Document doc = XMLUtil.parseXML(file);
			NodeList nl = doc.getElementsByTagName(SYNC_LOGS_TAG);
			
			// If the file has no SyncLogsConfiguration element, item(0) is null and null is passed
			// on. Any Throwable from parsing or configuring is logged and turns into false.
			this.setConfiguration((Element)nl.item(0));
			
			return true;
			
		} catch (Throwable e) 
		{
			log.error("Failed to load sync logs configuration file " + file, e);
		}
		return false;
	}
	/**
	 * @param parent the parent to set
	 */
	public void setParentLogsRepositoryScanConfig(LogsRepositoryScanConfiguration parent)
	{
		// A null parent is ignored.
		if(parent == null) return;
		
		if(logsRepositoryScanConfig == null)
			logsRepositoryScanConfig = new LogsRepositoryScanConfiguration();
		
		logsRepositoryScanConfig.setParentRepositoryScanConfig(parent);
		
		// Nodes are re-parented only when no scan settings came from XML; otherwise they already
		// received the local configuration in setConfiguration.
		if(!localScanConf && nodesConfig != null)
		{
			for (SyncLogsNodeConfiguration syncLogsNodeConfiguration : nodesConfig) 
			{
				syncLogsNodeConfiguration.setParentLogsRepositoryScanConfig(this.logsRepositoryScanConfig);
			}
		}
		
	}
}
