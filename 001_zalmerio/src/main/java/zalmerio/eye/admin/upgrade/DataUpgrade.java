/*
 * Upgrades an installation's stored configuration when a newer build is deployed. Through the
 * DataUpgradeModel hooks, checkForUpdate and doUpdate rewrite single and merged log definitions at
 * version 2.1 or older, and upgradeBasicConfiguration runs updateConfiguration.
 * updateConfiguration takes a cluster file lock and then either copies files from the installation
 * folder into an external root (updateExternalConfiguration) or patches the internal configuration
 * by previous-build thresholds (upgradeInternalConfig). It then moves the root element's version
 * from 4.2 up to 7 one step at a time and refreshes knowledge files. Build numbers are compared
 * between shipped and stored info properties files, and the stored copy is overwritten once
 * copying ends, so a later start on the same build skips the work. The fields dir, tmpDir,
 * properties and updateMonitorsToPreventDuplicates carry state between these steps within one run.
 */
package zalmerio.eye.admin.upgrade;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import zalmerio.config.Configuration;
import zalmerio.config.DataUpgradeModel;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.managment.ZalmerioVersion;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.remote.ProxyLogsManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioFileLock;

public class DataUpgrade implements DataUpgradeModel {
    public static final String LOG_COLLECTION_POLICY_ID_ATT = "logCollectionPolicyId";
	public static final String COLLECTION_POLICY_ID_ATT = "collectionPolicyId";
	/**
	 * Policy ids matched against the id attribute of LogCollectionPolicy elements in system.xml
	 * and templates.xml. Monitor writers and monitor logs that still point at the default policy
	 * are moved to the monitors policy, and the saved search policy is copied in from the
	 * templates when missing.
	 */
	public static final String DEFAULT_LOG_COLLECTION_POLICY_ID = "defaultLogCollectionPolicy";
	public static final String DEFAULT_MONITORS_LOG_COLLECTION_POLICY_ID = "defaultMonitorsLogCollectionPolicy";
	public static final String DEFAULT_SAVED_SEARCH_LOG_COLLECTION_POLICY_ID = "defaultSavedSearchLogCollectionPolicy";
    /**
     * Matched as a literal substring of the dashboard XML text, so only gadgets whose attribute is
     * written exactly this way, with double quotes and no spaces around the equals sign, are
     * found.
     */
    public static final String GADGET_TYPE_MONITORS_ALERTS = "gadgetType=\"monitorsAlerts\"";
    private static Logger log = Logger.getLogger(DataUpgrade.class);

    /**
     * Version marks compared with compareTo. checkForUpdate treats anything at or below 2.1 as
     * needing the log rewrite, while updateConfiguration steps only from an exact match of 4.2,
     * 4.3, 4.4, 4.5, 5.0 or 6.
     */
    public static final ZalmerioVersion ver2_1 =	ZalmerioVersion.createZalmerioVersion("2.1");
    public static final ZalmerioVersion ver2_6 =	ZalmerioVersion.createZalmerioVersion("2.6");
    public static final ZalmerioVersion ver2_8 =	ZalmerioVersion.createZalmerioVersion("2.8");
    public static final ZalmerioVersion ver3_0 =	ZalmerioVersion.createZalmerioVersion("3.0");
    public static final ZalmerioVersion ver3_5 =	ZalmerioVersion.createZalmerioVersion("3.5");
    public static final ZalmerioVersion ver3_7 =	ZalmerioVersion.createZalmerioVersion("3.7");
    public static final ZalmerioVersion ver4_0 =	ZalmerioVersion.createZalmerioVersion("4.0");
    public static final ZalmerioVersion ver4_2 =	ZalmerioVersion.createZalmerioVersion("4.2");
    public static final ZalmerioVersion ver4_3 =	ZalmerioVersion.createZalmerioVersion("4.3");
    public static final ZalmerioVersion ver4_4 =	ZalmerioVersion.createZalmerioVersion("4.4");
    public static final ZalmerioVersion ver4_5 =	ZalmerioVersion.createZalmerioVersion("4.5");
    public static final ZalmerioVersion ver5_0 =	ZalmerioVersion.createZalmerioVersion("5.0");
    public static final ZalmerioVersion ver6   =	ZalmerioVersion.createZalmerioVersion("6");
    public static final ZalmerioVersion ver7   =	ZalmerioVersion.createZalmerioVersion("7");
    /**
     * Set when the previous build is 5995 or lower, in either the internal or the external path.
     * It is reset at the start of each updateConfiguration and read after the version steps to
     * decide whether verifier task ids get their verifier prefix.
     */
    private boolean updateMonitorsToPreventDuplicates = false;

    /**
     * Installation folder that new configuration is copied from, filled by setDir with either the
     * folder holding license.lic or an extracted war tree. updateKnowledge calls setDir only while
     * this is null, so a value set earlier by updateExternalConfiguration in the same run is
     * reused.
     */
    File dir = null;
	/**
	 * Temporary extraction folder created by setDir for a packed war; it is deleted after the
	 * external copy, or at once if no usable folder came out of it.
	 */
	File tmpDir = null;
	
	/**
	 * Merged ZalmerioPropDef settings rebuilt by loadProperties at the start of
	 * updateConfiguration. While null, isDisableLocks returns false, getLockMode returns 0 and
	 * deleteOldFilesFromProp deletes nothing.
	 */
	Properties properties = null;

    public DataUpgrade(){

    }

	/**
	 * this method return true if an update to the log definition is required,
	 * i.e. the definition version is 2.1 or older
	 * @param zalmerioElement
	 * @return true if an update is required
	 */
	@Override
	public boolean checkForUpdate(Element zalmerioElement){
		// getAttribute returns an empty string when the attribute is absent. Example: version
		// "2.0" or "2.1" makes compareTo return zero or more and the method returns true, while
		// "2.6" returns false.
		String version = zalmerioElement.getAttribute("version");
		ZalmerioVersion currVer = ZalmerioVersion.createZalmerioVersion(version);
		
		
		if (ver2_1.compareTo(currVer) >= 0){ //version 2.1 or older
			return true;
		}
		
		
		return false;
	}
	
	@Override
	public void doUpdate(Element zalmerioElement, String fileName) throws Exception {
		Element elem = null;
		String version = zalmerioElement.getAttribute("version");
		ZalmerioVersion currVer = ZalmerioVersion.createZalmerioVersion(version);
		log.info("Doing Update for log - version =   " + version + " , path = " + fileName);
		
		
		if (ver2_1.compareTo(currVer) >= 0){ //version 2.1 or older
			NodeList list = zalmerioElement.getChildNodes();
			// Index 1 skips the whitespace text node that comes before the first child element in
			// an indented file, and the cast expects that position to hold an element.
			Element oldElem = (Element)list.item(1);//we assume that the root has only one child
			// An element already named DataBrowsingManager is in the newer layout and is saved
			// back unchanged. Any other tag goes through update2_1To2_2, which returns null for
			// tags it does not know, and then nothing is written.
			if (oldElem.getTagName().equals("DataBrowsingManager")){
				elem = oldElem;
			}else{
				elem = update2_1To2_2(oldElem);
			}
		}
		
		if (elem != null){
			File f = new File(fileName);
			if (f.exists()){
			}
			
			// saveXML wraps the element in a fresh root, so the rewritten file has the current
			// root element with this one child and replaces the file in place.
			saveXML(elem, fileName);
		}
	}
	
	
	
	/**
	 * Dispatches on the old root tag: LogBrowsingManager is converted as a single log and
	 * MergeLogBrowser as a merged log. Every other tag returns null, which doUpdate treats as
	 * nothing to save.
	 */
	public Element update2_1To2_2(Element elem) throws Exception{
		String tagName = elem.getTagName();
		
		if (tagName.equals("LogBrowsingManager")){ //log browsing manager - single log
			return update2_1To2_2Log(elem);	
		}else if (tagName.equals("MergeLogBrowser")){
			return update2_1To2_2MergeLog(elem);
		}
		
		return null;
	}
	
	private Element update2_1To2_2Log(Element elem) throws Exception{
		log.info("update log from 2.1 to 2.2");
		// Rebuilds the log through the builder instead of editing XML. The old underscore-named
		// attributes such as zalmerio_pattern, default_leap and time_zone are passed in,
		// updateBuilder produces the manager, and the mask, customization and filter sections are
		// loaded into that manager before it serializes itself in the new format.
		SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
		//set the details
		builder.setName(elem.getAttribute("name"));
		builder.setID(elem.getAttribute("id"));
		builder.setLogDescription(elem.getAttribute("description"));
		builder.setRecordPattern(elem.getAttribute("zalmerio_pattern"));
		builder.setDefaultLeap(elem.getAttribute("default_leap"));
		builder.setTimeZoneId(elem.getAttribute("time_zone"));
		// Takes the first NameExpression and its first Pattern descendant. If a definition lacks
		// either element, item(0) is null, the next getAttribute throws, and doUpdate ends without
		// saving.
		Element dirElem = (Element)elem.getElementsByTagName("NameExpression").item(0);
		builder.setLogsDirectory(dirElem.getAttribute("dir"));
		Element dirPatElem = (Element)dirElem.getElementsByTagName("Pattern").item(0);
		builder.setLogsFileNamePattern(dirPatElem.getAttribute("ZalmerioPattern"));
		
		// Called only after every setter has run; the manager is read from the builder after this
		// call.
		builder.updateBuilder();
		
		LogBrowsingManager lbm = builder.getLogBrowserManager();
		
		//set record mask
		Element maskElem = (Element)elem.getElementsByTagName("RecordMask").item(0);
		lbm.getRecordMask().setConfiguration(maskElem);
		
		//set customize manager
		Element custElem = (Element)elem.getElementsByTagName("CustomizationManager").item(0);
		lbm.getCustomizationManager().setConfiguration(custElem);
		
		//set filters manager
		Element filterElem = (Element)elem.getElementsByTagName("FilterManager").item(0);
		// The filter manager receives the record mask loaded just above, which is why the mask
		// section is applied first.
		lbm.getFilterManager().setConfiguration(filterElem, lbm.getRecordMask());
		
		// Serialized into the old element's document; saveXML later imports the result into a new
		// document.
		return lbm.getConfiguration(elem.getOwnerDocument());
	}
	
	private Element update2_1To2_2MergeLog(Element elem) throws Exception{
		log.info("update merge log from 2.1 to 2.2");
		MergedLogBrowserBuilder builder = new MergedLogBrowserBuilder();
		//set the details
		builder.setName(elem.getAttribute("name"));
		builder.setID(elem.getAttribute("id"));
		builder.setLogDescription(elem.getAttribute("description"));
		builder.setTimeZoneId(elem.getAttribute("time_zone"));

		// Collects the logId of every MergeLogData in document order. getElementsByTagName
		// searches all descendants, not only direct children.
		NodeList list = elem.getElementsByTagName("MergeLogData");
		int count = list.getLength();
		String[] ids = new String[count];
		for (int i = 0; i < count; i++){
			ids[i] = ((Element)list.item(i)).getAttribute("logId");
		}
		
		builder.setLogsToMergeIds(ids);

		list = elem.getElementsByTagName("RecordDescriptor");
		count = list.getLength();
		MergeDescriptor[] descriptors = new MergeDescriptor[count];
		
		// One MergeDescriptor is built per RecordDescriptor, and each SingleRecordDescriptor maps
		// a source log id to the record's index in that log. For example, logId="a" indexAtlog="3"
		// maps log a to index 3. A non-numeric indexAtlog throws NumberFormatException and aborts
		// the conversion.
		for (int i = 0; i < count; i++){
			descriptors[i] = new MergeDescriptor();
			
			NodeList singleList = ((Element)list.item(i)).getElementsByTagName("SingleRecordDescriptor");
			int singleCount = singleList.getLength();
			for (int j = 0; j < singleCount; j++){
				Element singleElem = (Element)singleList.item(j);
				descriptors[i].setLogMappingToRecord(singleElem.getAttribute("logId"), Integer.parseInt(singleElem.getAttribute("indexAtlog")));
			}
		}
		builder.updateBuilder();
		
		MergedLogBrowserManager lbm = builder.getMergeLogBrowser();
		// The descriptors are attached after updateBuilder, through the merge indexing of the
		// built manager rather than through the builder.
		MergeIndexing indexing = MergeAdminHelper.getMergeIndexing(lbm);
		indexing.setDescriptors(descriptors);
		
		//set record mask
		Element maskElem = (Element)elem.getElementsByTagName("RecordMask").item(0);
		lbm.getRecordMask().setConfiguration(maskElem);
		
		//set customize manager
		Element custElem = (Element)elem.getElementsByTagName("CustomizationManager").item(0);
		lbm.getCustomizationManager().setConfiguration(custElem);
		
		//set filters manager
		Element filterElem = (Element)elem.getElementsByTagName("FilterManager").item(0);
		lbm.getFilterManager().setConfiguration(filterElem, lbm.getRecordMask());
		
		return lbm.getConfiguration(elem.getOwnerDocument());
	}
	
	/**
	 * createZalmerioElement supplies a root element in its own document. The given element is
	 * deep-imported into that document, the root is appended as the document element, and
	 * SiteAdministrator writes it to the path, replacing the old file.
	 */
	public void saveXML(Element elem, String file)throws Exception{//save the changes to the xml
		SiteAdministrator admin = new SiteAdministrator();
		Element rootElem = admin.createZalmerioElement();
		rootElem.appendChild(rootElem.getOwnerDocument().importNode(elem,true));
		
		rootElem.getOwnerDocument().appendChild(rootElem);
		admin.saveXml(rootElem.getOwnerDocument(), file);
	}
	
	
	/**
	 * The document's first child is taken as the root, which requires the file to start with the
	 * root element rather than a comment. The method returns whether an update was performed.
	 */
	public boolean runUpdate(File f)throws Exception{//f is the file to update
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = builder.parse(f);
		Element e = (Element)doc.getFirstChild();
		boolean chk = checkForUpdate(e);
		if (chk)//update only if required
			doUpdate(e,f.getAbsolutePath());
		return chk;
	}
	
	/** 
	 * Must be implemented (empty) if there is no upgrade,
	 * if there is an upgrade it can always check the upgrade type before performing any action
	 * @param zalmerioElem
	 */
	@Override
	public void upgradeBasicConfiguration(Element zalmerioElem) {
        // Any Throwable, Errors included, is logged and swallowed, so the caller carries on even
        // when the configuration upgrade fails partway.
        try {
            updateConfiguration(zalmerioElem);
        } catch (Throwable t) {
            log.error("failed to update configuraion ", t);
        }
		
	}
	
	public void updateConfiguration(Element zalmerioElem) {
        // Reset at the start of each run so a value from an earlier call on the same instance does
        // not carry over.
        updateMonitorsToPreventDuplicates = false;
        // Must come before isDisableLocks and getLockMode, which read the loaded properties.
        loadProperties();
		String clusterUrl = zalmerioElem.getAttribute("cluster");
		// Locking applies only when the cluster attribute is exactly "true". DOM returns an empty
		// string, not null, for a missing attribute, so that case counts as not clustered.
		boolean isCluster = clusterUrl != null && clusterUrl.equals("true");
		ZalmerioFileLock zalmerioFileLock = null;
		boolean disableLocks = isDisableLocks();
		try{
			if (isCluster && !disableLocks){
				int lockMode = getLockMode();
				ZalmerioFileLock.setLockMode(lockMode);
				String lockFile = Configuration.ZALMERIO_ROOT_PATH + "conf/dataUpgrade.lock";
				zalmerioFileLock = new ZalmerioFileLock(lockFile);
				// createFileLock reports whether this node got the lock. If it did not, the lock
				// object is released and creation is retried once per second.
				boolean lockFileCreated = zalmerioFileLock.createFileLock();
				if (!lockFileCreated){
					zalmerioFileLock.releaseFileLock();
					long start = System.currentTimeMillis();
					while (!lockFileCreated){
						//check for timeout of 5 minutes
						if ((System.currentTimeMillis() - start) < (1000 * 60 * 5)){//wait 5 minutes
							try{
								Thread.sleep(1000);//wait for file lock release
							}catch (InterruptedException e){}
							lockFileCreated = zalmerioFileLock.createFileLock();
						}else{
							break;
						}
					}
					if (!lockFileCreated){
						log.error("Failed to lock data upgrade");
					}
				}
			}
			// Deletes the comma-separated paths from dataUpgrade.oldFilesToDeleteUnderInstallation
			// relative to the local root. The jar path given here is deleted when that property is
			// absent.
			deleteOldFilesFromProp(Configuration.ZALMERIO_LOCAL_ROOT, "dataUpgrade.oldFilesToDeleteUnderInstallation", "lib/log4j-1.2.7.jar");
			boolean needToUpdate = true;
	        // The two modes are exclusive. External configuration copies files and may report that
	        // the build did not change, which skips the version steps below. In internal mode
	        // needToUpdate stays true.
	        if (Configuration.isExternalConf()) {//if conf is external need to update file configuration
	            needToUpdate = updateExternalConfiguration(zalmerioElem);
	        }else{//if conf is internal need to check about knowledge
	            upgradeInternalConfig();
	        }


            // Splits listener accounts out of addressBook.xml the first time. Once
            // listenersAccounts.xml exists, its presence prevents a second split.
            File listenersFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/accounts/listenersAccounts.xml");
            if(!listenersFile.exists()) {
                updateListenersAccountXMLs();
            }

            if (needToUpdate) {
                String version = zalmerioElem.getAttribute("version");
                // An empty version attribute skips every step. Each step below tests for an exact
                // match and then advances currVer, so the steps chain in order: a 4.4 root runs
                // 4.4→4.5, 4.5→5.0, 5.0→6 and 6→7, while 4.1 or 7 matches none of them.
                ZalmerioVersion currVer = (version != null && version.length() != 0) ? ZalmerioVersion.createZalmerioVersion(version) : null;
                if(currVer != null) {
                    if (ver4_2.compareTo(currVer) == 0) {
                        upgrade4_2To4_3(zalmerioElem);
                        currVer = ver4_3;
                    }

                    if (ver4_3.compareTo(currVer) == 0) {
                        upgrade4_3To4_4(zalmerioElem);
                        currVer = ver4_4;
                    }

                    if (ver4_4.compareTo(currVer) == 0) {
                        upgrade4_4To4_5(zalmerioElem);
                        currVer = ver4_5;
                    }

                    if (ver4_5.compareTo(currVer) == 0) {
                        upgrade4_5To5_0(zalmerioElem);
                        currVer = ver5_0;
                    }

                    if (ver5_0.compareTo(currVer) == 0) {
                        upgrade5_0To6(zalmerioElem);
                        currVer = ver6;
                    }

                    if (ver6.compareTo(currVer) == 0) {
                        upgrade6To7(zalmerioElem);
                        currVer = ver7;
                    }
                }
            }
	        
            // Runs after the version steps so the id prefixing sees the verifier files as those
            // steps left them. A failure here is logged and does not stop the remaining work.
            if(updateMonitorsToPreventDuplicates) {
            	try {
            		updateVerifiersIdsToPreventDuplicates();
            	} catch(Exception e) {
            		log.error("error occurred while trying to update monitors ids to prevent duplicates", e);
            	}
            }
                  
            try {
				// Removes the .prev info copy under the root path once the upgrade steps are done.
				// A failed delete is only logged.
				File prevInfoInConfFile = new File(Configuration.ZALMERIO_ROOT_PATH, "conf/ui/strings/info.properties.prev");
				if (prevInfoInConfFile.exists() && !prevInfoInConfFile.delete()){
					log.error("unable to delete info.properties.prev file");
				}
			} catch(Exception e) {
				log.error("unable to delete info.properties.prev file", e);
			}

            // Knowledge files are refreshed last in both modes, while the cluster lock is still
            // held.
            updateKnowledge();
		} finally {
			// The finally block also runs when an earlier step throws, so the lock is released and
			// its file removed, letting other nodes in the retry loop above proceed.
			if (isCluster && zalmerioFileLock != null){
				zalmerioFileLock.releaseFileLock();
				File f = new File(zalmerioFileLock.getFileName());
				if (!f.delete()){
					log.error("failed to delete lock file " + f.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Changes the syslog forwarder type in the system and user forwarder folders, then removes
	 * DataForwarders from the collection policies in system.xml. Both upgrade paths call it for
	 * previous builds up to 8280.
	 */
	private void updateProtocols() {
		// conf/forwarders - dir
		File forwardersDir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/forwarders");
		if (forwardersDir.exists() && forwardersDir.isDirectory()) {
			updateSyslogProtocolInOneDir(forwardersDir, "system");
			updateSyslogProtocolInOneDir(forwardersDir, "user");

		}

		removeProtocolsFromCollectionPolicies();
	}

	private void removeProtocolsFromCollectionPolicies() {
		// collection/conf/system/system.xml
		try {
			File systemXML = new File(Configuration.ZALMERIO_ROOT_PATH, "collection/conf/system/system.xml");
			Document systemDoc = null;

			systemDoc = XMLUtil.parseXML(new FileInputStream(systemXML));

			Element systemDocElem = systemDoc.getDocumentElement();
			Element systemCollectionPolicies = XMLUtil.getElementByTagName(systemDocElem, "LogCollectionPolicies");
			List systemCollectionPoliciesList = XMLUtil.getElementsByTagName(systemCollectionPolicies, "LogCollectionPolicy");

            // Policies that have no DataForwarders child are left alone. A missing system.xml or
            // LogCollectionPolicies element throws, and the whole step is printed and skipped.
            if (systemCollectionPoliciesList != null) {
                for (Object e : systemCollectionPoliciesList) {
                    Element collectionPolicyElem = (Element) e;
                    Element dataForwarders = XMLUtil.getElementByTagName(collectionPolicyElem, "DataForwarders");
                    if (dataForwarders != null) {
                        collectionPolicyElem.removeChild(dataForwarders);
                    }
                }
            }

			// The document is written back even when no policy was changed.
			writeXmlToFile(systemXML, systemDoc);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void updateSyslogProtocolInOneDir(File forwardersDir, String child) {
		File childDir = new File(forwardersDir, child);
		if (childDir.exists() && childDir.isDirectory()) {
			// A null listing, for example on an I/O error, ends the method for this folder.
			File[] forwarders = childDir.listFiles((dir, name) -> name.endsWith(".xml"));
			if (forwarders == null) {
				return;
			}
			for (File forwarder : forwarders) {
				try {
					Path path = forwarder.toPath();
					String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
					// A plain text replacement over the whole file, so every occurrence of
					// type="syslog" becomes rfc3164, not only the forwarder's own type. A file
					// that cannot be read or written is skipped without a log entry.
					text = text.replace("type=\"syslog\"", "type=\"rfc3164\"");
					Files.write(path, text.getBytes(StandardCharsets.UTF_8));
				} catch (Throwable e) {

				}
			}
		}
	}

	/**
	 * getProperty's default applies only when the key is absent; a key set to an empty string
	 * deletes nothing. Entries are split on commas without trimming, so "a.jar,lib/b.jar" deletes
	 * baseFilePath/a.jar and baseFilePath/lib/b.jar. The first failing delete ends the loop and is
	 * logged.
	 */
	private void deleteOldFilesFromProp(String baseFilePath, String propName, String defaultValue) {
		String oldFilesToDeleteStr = properties == null ? null : properties.getProperty(propName, defaultValue);
		try {
			if (oldFilesToDeleteStr != null && !oldFilesToDeleteStr.isEmpty()) {
				String[] pathsToDelete =  oldFilesToDeleteStr.split(",");
				for (String pathToDelete : pathsToDelete) {
					FileUtil.deleteFile(new File(baseFilePath, pathToDelete));
				}
			}
		} catch (Throwable t) {
			log.error("Could not delete old files " + oldFilesToDeleteStr + " from prop name = " + propName + " and base path = " + baseFilePath, t);
		}
	}

	private void upgradeInternalConfig() {
        try {
            // Looks for conf/ui/strings/info.properties.prev under the local root first and then
            // for a classpath resource of that name. If neither exists the result is null and no
            // build step runs.
            Properties prevInfoInConf = readPropertiesFromResource(Configuration.ZALMERIO_LOCAL_ROOT + "/conf/ui/strings", "info.properties.prev");
            if(prevInfoInConf != null) {
				// A missing build key becomes 0, which is below every threshold, so all steps run.
				// A non-numeric build throws and ends the method in the catch below.
				String build = prevInfoInConf.getProperty("build", "0");

				int buildNum = Integer.parseInt(build);
				// Each block compares the previous build with its own threshold independently. A
				// build of 5000 triggers every block, while 9000 triggers only
				// upgradeSavedSearches, updateKafkaUserDataKeys and the saved search policy step.
				if(buildNum <= 5995) {
					updateMonitorsToPreventDuplicates = true;
				}

				if (buildNum <= 8280) {
					updateProtocols();
				}

				if (buildNum <= 9060) {
					upgradeSavedSearches();
				}

				if (buildNum <= 9790) {
					updateKafkaUserDataKeys();
				}

				// Renames the cached members file first and moves the old cache folder only if
				// that succeeds. When the old file is absent, reanmed stays true and the move
				// still runs; a failed rename moves nothing and logs an error.
				if (buildNum <= 6736) {
					// plugins/system/Slack/cache/webhooksToNames.json -> plugins/system/Slack/cache/data-members.json
					File oldNameFile = new File(Configuration.ZALMERIO_ROOT_PATH + "plugins/system/Slack/cache/webhooksToNames.json");
					boolean reanmed = true;
					if (oldNameFile.exists()) {
						File toNameFile = new File(Configuration.ZALMERIO_ROOT_PATH + "plugins/system/Slack/cache/data-members.json");
						reanmed = oldNameFile.renameTo(toNameFile);
					}
					if (reanmed){
						// plugins/system/Slack/cache directory is moved to /conf/ext/plugins/slack/slack-sender/cache
						File oldSlackCacheDir = new File(Configuration.ZALMERIO_ROOT_PATH + "plugins/system/Slack/cache");

						if (oldSlackCacheDir.exists()) {
							File newSlackCacheDir = new File(Configuration.ZALMERIO_ROOT_PATH + "/conf/ext/plugins/slack/slack-sender/cache");
							move(oldSlackCacheDir, newSlackCacheDir);
						}
					} else {
						log.error("Could not rename old slack data memebers file name");
					}

					// Removes the old plugin files from both the system and templates copies. The
					// first failing delete skips the ones after it.
					try {
						// plugins/system/Slack/subscribeMessage.json -> delete
						File oldFileToRemove = new File(Configuration.ZALMERIO_ROOT_PATH + "plugins/system/Slack/subscribeMessage.json");
						FileUtil.deleteFile(oldFileToRemove);

						// plugins/system/Slack/xplg-plugin-slack.jar -> delete
						oldFileToRemove = new File(Configuration.ZALMERIO_ROOT_PATH + "plugins/system/Slack/xplg-plugin-slack.jar");
						FileUtil.deleteFile(oldFileToRemove);

						// same files under plugins/templates
						oldFileToRemove = new File(Configuration.ZALMERIO_ROOT_PATH + "plugins/templates/Slack/xplg-plugin-slack.jar");
						FileUtil.deleteFile(oldFileToRemove);

						oldFileToRemove = new File(Configuration.ZALMERIO_ROOT_PATH + "plugins/templates/Slack/subscribeMessage.json");
						FileUtil.deleteFile(oldFileToRemove);
					} catch (Exception e){
						log.error("Failed to delete old slack files", e);
					}
				}

				if (buildNum <= 6152) {// create for upgrade
					try {
						// Creates an empty marker at ProxyLogsManager.UPDATE_HOSTS_FILE.
						// createNewFile returns false when the marker already exists, which is
						// logged but not treated as a failure.
						File file = new File(ProxyLogsManager.UPDATE_HOSTS_FILE);
						if (!file.createNewFile()) {
							log.error("Remote hosts upgrade file already exist");
						}
					} catch(IOException e) {
						log.error("Problem creating host remote hosts file", e);
					}
				}

				if (buildNum <= 7669) {
					File target = new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile();
					useMonitorsCollectionPolicy(target);
				}

				// Applies its own threshold of 8000 inside, so it is called here without a check.
				updateMonitorAndAlertsIfNeeded(buildNum);

				if (buildNum <= 9110) {
					File target = new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile();
					addDefaultSavedSearchCollectionPolicyToSystem(target);
				}
            }
        } catch (Exception e) {
            log.error("unable to update verifiers' ids", e);
        }
    }

	private void updateMonitorAndAlertsIfNeeded(int buildNumber) {
		if (buildNumber > 8000) {
			return;
		}
		// user apps master alerts gadget query update - change logtype.alerts -> logtype.executions + add `alerts` command
		String pathToApps = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/apps/";
		String pathToUserDir = pathToApps + "deploy/user";
		File userDir = new File(pathToUserDir);
		// get the user apps directories and iterate each dir
		if (userDir != null && userDir.exists()){
			File[] userAppDirs = userDir.listFiles(File::isDirectory);
			if (userAppDirs != null) {
				for (File userAppDir : userAppDirs) {
					updateAlertGadgets(userAppDir);
					if ("Audity".equals(userAppDir.getName())) {
						updateSearchHighlight(userAppDir);
					}
				}
			}
		}
		// *** change in system AudityQueries.csv environment table or audity app's dashboards - change logtype.alerts -> logtype.executions + add `alerts` command
		// audity app xml's ,
		// table to csv file - templates/system/Audity ; csv/"conf/environmentTables/system/AudityQueries.csv"
		try {
			// The template app is rewritten whenever this method gets past the threshold. A
			// missing queries CSV throws from readAllLines and is logged, after the gadget updates
			// have already been written.
			File audityAppDir = new File(pathToApps + "templates/system/Audity");
			updateAlertGadgets(audityAppDir);
			updateSearchHighlight(audityAppDir);
			Path pathToAudityQueriesEnvTable = Paths.get (Configuration.ZALMERIO_ROOT_PATH + "conf/environmentTables/system/AudityQueries.csv");
			List<String> lines = Files.readAllLines(pathToAudityQueriesEnvTable);
			// Only rows that start with the quoted key "monitorAlerts" change, using the same
			// query transformation as the gadgets. Files.write with a list writes UTF-8 text and
			// ends each line with the platform line separator.
			lines = lines.stream().map(l -> {
				if (l.startsWith("\"monitorAlerts\"")) {
					l = getUpdatedAlertQuery(l);
				}
				return l;
			}).collect(Collectors.toList());
			Files.write(pathToAudityQueriesEnvTable, lines);
		} catch (Exception e) {
			log.error("failed to update ", e);
		}
	}

	private void updateSearchHighlight(File audityAppDir) {
		// Only this one dashboard file is touched: in its searchHighlights gadgets,
		// monitorRiskLevel is renamed to monitorRisk in the query.
		File monitorsDashboardFile = new File(audityAppDir, "Audity_Prime_Monitors.xml");
		if (!monitorsDashboardFile.exists()) {
			return;
		}
		updateAlertGadgets0(monitorsDashboardFile.toPath(), "gadgetType=\"searchHighlights\"", this::getUpdatedSearchHighlightQuery);
	}
	/**
	 * Runs the alert gadget rewrite on a single dashboard file given by a fixed path.
	 */
	public static void main(String[] args) {
		DataUpgrade dataUpgrade = new DataUpgrade();
		dataUpgrade.updateAlertGadgets0(Paths.get("C:\\Users\\sampleuser\\Desktop\\m_1621264643070_New_Dashboard_1_1621264646161.xml"), GADGET_TYPE_MONITORS_ALERTS, dataUpgrade::getUpdatedAlertQuery);
	}
	private void updateAlertGadgets(File appDir) {
		if (appDir != null && appDir.exists()) {
			try {
				// get dashboards - deploy/user/[appName]/(*].xml, except app.xml
				File[] dashboardXmls = appDir.listFiles((dir,name) -> name.contains(".xml") && !name.equals("app.xml"));
				if (dashboardXmls == null) {
					return;
				}
				for (File dashboardXml : dashboardXmls) {
					try {
						// An error on one dashboard is logged and the loop continues with the
						// next.
						updateAlertGadgets0(dashboardXml.toPath(), GADGET_TYPE_MONITORS_ALERTS, this::getUpdatedAlertQuery);
					} catch (Exception ee) {
						log.error("failed to update alert gadget");
					}
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Rewrites the query inside every matching gadget's UserPrefs CDATA by plain string search
	 * instead of XML parsing, so the rest of the file keeps its bytes. The new text is built in sb
	 * from unchanged spans and replaced CDATA blocks, and is written back only at the end.
	 */
	private void updateAlertGadgets0(Path dashboardXml, String gadgetTypeStr, Function<? super String,? extends String> funcToApplyOnQuery) {
		try {
			String text = new String(Files.readAllBytes(dashboardXml), StandardCharsets.UTF_8);
			// A file without the gadget marker is left untouched on disk.
			if (!text.contains(gadgetTypeStr)) {
				return;
			}
			// for alert gadget open cDATA get the JSON object and extract the query at the value of xplg_searchQuery.value
			String cDataStartStr = "<UserPrefs><![CDATA[";
			String cDataEndStr = "]]></UserPrefs>";
			int pointer = 0;
			StringBuilder sb = new StringBuilder();
			// pointer marks the end of the text already copied into sb. Each pass searches for the
			// next gadget marker from that point.
			while(pointer >= 0 && pointer < text.length()) { // update all alert gadgets
				int indexOfGadgetType = text.indexOf(gadgetTypeStr, pointer);
				if(indexOfGadgetType < 0) {
					break;
				}
				// The CDATA start, CDATA end and </Gadget> are all searched from the marker, so
				// they belong to this gadget only when they appear in that order before the gadget
				// closes.
				int cDataStart = text.indexOf(cDataStartStr, indexOfGadgetType);
				int cDataEnd = text.indexOf(cDataEndStr, indexOfGadgetType);
				int indexOfGadgetEnd = text.indexOf("</Gadget>", indexOfGadgetType);
				if (cDataStart < 0 || cDataEnd < 0 || indexOfGadgetEnd < 0) {
					break;
				}
				// Example: when the matched gadget has no UserPrefs but a later gadget does, the
				// CDATA bounds fall after indexOfGadgetEnd and the loop stops. The text from
				// pointer onward is then copied unchanged.
				if(indexOfGadgetType > cDataStart || cDataStart > cDataEnd || cDataEnd > indexOfGadgetEnd) {
					// gadget without its own user prefs; stop instead of searching the same position again
					break;
				}
				String cData = text.substring(cDataStart + cDataStartStr.length(), cDataEnd);
				Object objectify = JSONUtil.objectify(cData);
				// When the CDATA is not a JSON object, or xplg_searchQuery.value is not a string,
				// the method returns before the write at the end, so the file stays as it is on
				// disk.
				if(!(objectify instanceof JSONObject)) {
					return;
				}
				JSONObject userPrefJsonObj = (JSONObject)objectify;
				Object xplg_searchQuery = userPrefJsonObj.get("xplg_searchQuery");
				if(!(xplg_searchQuery instanceof JSONObject)) {
					return;
				}
				JSONObject xplg_searchQueryJsonObj = (JSONObject)xplg_searchQuery;
				Object queryObj = xplg_searchQueryJsonObj.get("value");
				if(!(queryObj instanceof String)) {
					return;
				}
				String query = (String)queryObj;
				//change query
				query = funcToApplyOnQuery.apply(query);
				xplg_searchQueryJsonObj.put("value", query);
				// The whole UserPrefs object is serialized again by json-simple, whose objects are
				// hash maps, so key order and escaping in the CDATA can differ from the original
				// even for keys that were not changed.
				cData = userPrefJsonObj.toJSONString();
				// replace query in the context of the text
				sb.append(text, pointer, cDataStart);
				sb.append(cDataStartStr);
				sb.append(cData);
				// update the pointer
				sb.append(cDataEndStr);
				pointer = cDataEnd + cDataEndStr.length();
			}
			// Appends the tail after the last replaced block, or the whole text when the loop
			// stopped before any replacement.
			sb.append(text.substring(pointer));
			byte[] strToBytes = sb.toString().getBytes(StandardCharsets.UTF_8);
			Files.write(dashboardXml, strToBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getUpdatedSearchHighlightQuery(String query) {
		// Plain substring replacement over the whole query: "x | sort by monitorRiskLevel" becomes
		// "x | sort by monitorRisk".
		query = query.replace("monitorRiskLevel", "monitorRisk");
		return query;
	}

	private String getUpdatedAlertQuery(String query) {
		// Example: "logtype.alerts | last from alerts to auditLog" splits into "logtype.alerts "
		// and "| last from alerts to auditLog" and becomes "logtype.executions | alerts | first
		// from alerts to auditLog". Every occurrence of last in the piped part is replaced.
		int indexOfPipe = query.indexOf("|");
		// indexOfPipe > 0, so a query that starts with a pipe takes the else branch and only gets
		// the plain replacement.
		if (indexOfPipe > 0) {
			// split the query at the pipe: [pattern | complex]
			String simple = query.substring(0, indexOfPipe);
			String complex = query.substring(indexOfPipe);
			//for the pattern: [ logtype.alerts ] -> [ logtype.executions, alerts | last from alerts to auditLog ] ("2 different representations in xml file (XXX vs \"XXX",\"XXX\")" so need to split and check `contains`)
			//for the complex: [ last from alerts to auditLog ] -> [first from executions to auditLog]
			if(simple.contains("logtype.alerts")) {
				String newSimple = simple.replace("logtype.alerts", "logtype.executions");
				String newComplex = complex.replace("last", "first");
				query = newSimple + "| alerts " + newComplex;
			}
		} else { // if no complex try to replace pattern if contains
			if (query.contains("logtype.alerts")) {
				query = query.replace("logtype.alerts", "logtype.executions");
			}
		}
		return query;
	}

	/**
	 * Moves a folder tree file by file, creating destination folders and replacing existing files.
	 * Source folders are left behind empty, and a file that fails to move is skipped without a log
	 * entry.
	 */
	private void move(File sourceFile, File destFile) {
		if (sourceFile.isDirectory()) {
			destFile.mkdirs();
			for(File file: sourceFile.listFiles()) {
				move(file, new File(destFile, file.getName()));
			}
		} else {
			try {
				Files.move(Paths.get(sourceFile.getPath()) , Paths.get(destFile.getPath()), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {

			}
		}
	}


	protected boolean updateKnowledge() {
	    try {
            // Runner nodes and roots without conf/ui/strings skip the knowledge refresh and report
            // success.
            if (Configuration.getInstance().isRunnerNode()) {
                return true;
            }
            File propertiesDir = new File(Configuration.ZALMERIO_ROOT_PATH, "conf/ui/strings/");
            if(!propertiesDir.exists()) {
                return true;
            }
            // The shipped knowledgeInfo.properties comes from the local root or the classpath,
            // while the stored copy sits under the root path. compareInfoProperties returns true
            // only when the shipped build is higher or when there is no stored copy.
            Properties knowledgeInfoProp = readPropertiesFromResource(Configuration.ZALMERIO_LOCAL_ROOT + "/conf/ui/strings", "knowledgeInfo.properties");
            if(knowledgeInfoProp == null) {
                return true;
            }
            File knowledgeInfoInConf = new File(propertiesDir, "knowledgeInfo.properties");
            Properties knowledgeInfoInConfProp = readPropertiesFromFile(knowledgeInfoInConf);

            boolean needToUpdate = compareInfoProperties(knowledgeInfoProp, knowledgeInfoInConfProp);
            if (!needToUpdate) return false;
            if (needToUpdate) {
                // dir may already have been set by updateExternalConfiguration earlier in the same
                // run. When setDir fails, the stored info is left unchanged, so the next start
                // tries again.
                if(dir == null) {
                	if(!setDir()) {
                		return true;
					}
                }
                String build = knowledgeInfoProp.getProperty("build", "0");
                // copy all files
                AuditManager.getInstance().writeSystem(10, null, "CHANGE", "data upgrade", "CONFIGURATION", "updating knowledge files to version: " + build);
                File target = new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile();
                String[] dirsToInclude = {"conf/ext/enrichment/audit/system", "conf/ui/apps/templates/Audity", "conf/general/defaults","conf/environmentTables/system", "conf/metadata/system/"};
                // Copies each listed folder or file from the installation over the root with
                // overwrite on. validips.prop is passed with the overwrite flag off.
                setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/", target.getAbsolutePath() + "/", dirsToInclude);
                String[] validips = {"conf/custom/validips.prop"};
                setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/", target.getAbsolutePath() + "/", validips, false);

                try {
					// Deletes an audit.xml holding the old application tag from both the
					// installation and the root metadata folders. A failure is logged and does not
					// stop the info write below.
					removeOldAudityApplicationsApptag(dir, target);
				} catch (Exception e) {
        			log.error("could not remove old Audity Applications");
				}
            }
            // Storing the shipped properties over the stored copy records the new build, so the
            // next start compares equal and skips the copy.
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(knowledgeInfoInConf);
                knowledgeInfoProp.store(fos, "knowledge info properties");
            } catch (Exception e) {
                log.error("failed to save info properties file", e);
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            log.error("Failed in updating knowledge data", e);
            return false;
        }
        return true;
    }

	private void removeOldAudityApplicationsApptag(File installationDir, File target) {
		removeOldAudityApplicationsApptagFromOneDir(installationDir);
		removeOldAudityApplicationsApptagFromOneDir(target);
	}

	private void removeOldAudityApplicationsApptagFromOneDir(File target) {
		if (target == null) return;
		File apptagsDir = new File(target, "conf/metadata/system/");
		if (!apptagsDir.exists() || !apptagsDir.isDirectory()) return;
		// The filter accepts only the exact name audit.xml, so the array holds at most one entry.
		String[] auditXMLs = apptagsDir.list((dir, name) -> name.equals("audit.xml"));
		if (ArrayUtils.isNotEmpty(auditXMLs)) {
			for(String auditXMLFileName : auditXMLs) {
				File auditXml = new File(apptagsDir, auditXMLFileName);
				if (isOldAudityApplicationXML(auditXml)) {
					try {
						FileUtil.deleteFile(auditXml, true);
					} catch (IOException e) {
						log.error("could not delete " + auditXml.getAbsolutePath() + " during knowledge upgrade", e);
					}
				}
			}
		}
	}

	/**
	 * Matches only a document with exactly one MetaData element whose id and name equal the two
	 * values tested. A parse error is logged and counts as no match, so the file is kept.
	 */
	private boolean isOldAudityApplicationXML(File auditXml) {
		try (FileInputStream fi = new FileInputStream(auditXml.getAbsolutePath())) {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(fi);
			if (doc == null) return false;
			NodeList list = doc.getElementsByTagName("MetaData");
			if (list == null || list.getLength() != 1) return false;
			Element metaData = (Element) list.item(0);
			if (!"audity".equals(metaData.getAttribute("id")) || !"Audity Applications".equals(metaData.getAttribute("name"))) {
				return false;
			}

			return true;
		} catch (Exception e) {
			log.error("Error in deleting old Audity Applications apptag",e );
		}
		return false;
	}


	/**
	 * Later files override earlier ones through putAll, in the order defaults, custom, then the
	 * plain ZalmerioPropDef.properties; missing files are skipped. Example: lockMode 1 in defaults
	 * and 2 in the plain file gives 2.
	 */
	protected void loadProperties() {
		properties = new Properties();
		loadProperties( Configuration.ZALMERIO_ROOT_PATH + "conf/general/ZalmerioPropDef.properties.defaults");
		loadProperties( Configuration.ZALMERIO_ROOT_PATH + "conf/general/ZalmerioPropDef.properties.custom");
		loadProperties( Configuration.ZALMERIO_ROOT_PATH + "conf/general/ZalmerioPropDef.properties");
	}

	/**
	 * Expects the properties object to exist already, as loadProperties() creates it before
	 * calling this.
	 */
	protected void loadProperties(String path) {
		File zalmerioPropertiesFile = new File(path).getAbsoluteFile();
		FileInputStream fis = null;
		Properties prop = new Properties();
		if (zalmerioPropertiesFile.exists()){			
			try{
				fis = new FileInputStream(zalmerioPropertiesFile);
				prop.load(fis);
				properties.putAll(prop);
			}catch (IOException e){
				log.error("Failed to load properties file " + zalmerioPropertiesFile, e);
			}finally{
				if (fis != null){
					try{
						fis.close();
					}catch (IOException e){
						log.error("Failed to close properties file " + zalmerioPropertiesFile, e);
					}
				}
			}
		}
	}

	protected boolean isDisableLocks(){
		if (properties != null){
			// Locks are disabled only when the text is exactly "true"; "TRUE" or " true" leave
			// them enabled.
			String disableLocksStr = properties.getProperty("zalmerioFileLock.disableLocks");
			return disableLocksStr != null && disableLocksStr.equals("true");
		}
		return false;
	}

	/**
	 * A missing or non-numeric zalmerioFileLock.lockMode gives 0, and the value is passed to
	 * ZalmerioFileLock.setLockMode as it is.
	 */
	protected int getLockMode(){
		int lockMode = 0;
		if (properties != null){
			String lockModeStr = properties.getProperty("zalmerioFileLock.lockMode");
			if (lockModeStr != null){
				try{
					lockMode = Integer.parseInt(lockModeStr);
				}catch (Exception e){}
			}
		}

		return lockMode;
	}

	/**
	 * Backs up Zalmerio.xml as Zalmerio4_2.xml, then saves the in-memory root with version 4.3
	 * over Zalmerio.xml. When the backup already exists, neither the copy nor the save happens,
	 * but updateConfiguration still advances currVer.
	 */
	protected void upgrade4_2To4_3(Element zalmerioElem) {
        AuditManager.getInstance().writeSystem(10, null, "CHANGE", "data upgrade", "UPGRADE", "do upgrade from 4.2 to 4.3");
        File target = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/Zalmerio.xml").getAbsoluteFile();
        File target4_2 = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/Zalmerio4_2.xml").getAbsoluteFile();
        if (target.exists() && !target4_2.exists()) {
            try {
                FileUtil.copy(target, target4_2, false);
                Document doc = zalmerioElem.getOwnerDocument();
                if (doc != null) {
                        zalmerioElem.setAttribute("version", "4.3");
                        XMLUtil.saveXml(doc, target);
                    }
            } catch (Exception e) {
                log.error("Failed to backup zalmerio xml", e);
            }
        }
    }

	/**
	 * Same backup-and-bump pattern to 4.4. Afterwards DataUpgrade4_3To4_4 runs with the dir field
	 * as it stands, which is set only if setDir already ran in this process.
	 */
	protected void upgrade4_3To4_4(Element zalmerioElem) {
        AuditManager.getInstance().writeSystem(10, null, "CHANGE", "data upgrade", "UPGRADE", "do upgrade from 4.3 to 4.4");
        File target = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/Zalmerio.xml").getAbsoluteFile();
        File target4_3 = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/Zalmerio4_3.xml").getAbsoluteFile();
        if (target.exists() && !target4_3.exists()) {
            try {
                FileUtil.copy(target, target4_3, false);
                Document doc = zalmerioElem.getOwnerDocument();
                if (doc != null) {
                    zalmerioElem.setAttribute("version", "4.4");
                    XMLUtil.saveXml(doc, target);
                }
            } catch (Exception e) {
                log.error("Failed to backup zalmerio xml", e);
            }
        }
		DataUpgrade4_3To4_4 upgrader = new DataUpgrade4_3To4_4(dir);
		upgrader.doUpgrade();
    }

    /**
     * Empty, so a 4.4 or 4.5 root only advances currVer, and these two steps do not rewrite the
     * version attribute.
     */
    protected void upgrade4_4To4_5(Element zalmerioElem) {

    }

    protected void upgrade4_5To5_0(Element zalmerioElem) {

    }

    /**
     * Besides bumping the version to 6, appends a Permissions element with ref
     * conf/general/perms/AppsPerms.xml inside SecurityConfig/Permissions/Permissions. A missing
     * level is logged and the file is still saved with the new version.
     */
    protected void upgrade5_0To6(Element zalmerioElem) {
        AuditManager.getInstance().writeSystem(10, null, "CHANGE", "data upgrade", "UPGRADE", "do upgrade from 5.0 to 6");
        File target = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/Zalmerio.xml").getAbsoluteFile();
        File target5_0 = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/Zalmerio5_0.xml").getAbsoluteFile();
        if (target.exists() && !target5_0.exists()) {
            try {
                FileUtil.copy(target, target5_0, false);
                Document doc = zalmerioElem.getOwnerDocument();
                if (doc != null) {
                    zalmerioElem.setAttribute("version", "6");
                    Element securityConfigElem = XMLUtil.getElementByTagName(zalmerioElem, "SecurityConfig");
                    if (securityConfigElem != null) {
                    	Element permissionsElem = XMLUtil.getElementByTagName(securityConfigElem, "Permissions");
                    	if (permissionsElem != null) {
                    		permissionsElem = XMLUtil.getElementByTagName(permissionsElem, "Permissions");
                    		if (permissionsElem != null) {
                    			Element appsPermissionsElem = doc.createElement("Permissions");
                    			if (appsPermissionsElem != null) {
                    				appsPermissionsElem.setAttribute("ref", "conf/general/perms/AppsPerms.xml");
                    				permissionsElem.appendChild(appsPermissionsElem);
                    			} else {
                    				log.error("Failed to create Permissions tag in Zalmerio.xml, cannot add AppsPerms-related tag");
                    			}
                    		} else {
            					log.error("Permissions tag (2) wasn't found in Zalmerio.xml, cannot add AppsPerms-related tag");
                    		}
                    	} else {
        					log.error("Permissions tag (1) wasn't found in Zalmerio.xml, cannot add AppsPerms-related tag");
                    	}
                    } else {
    					log.error("SecurityConfig tag wasn't found in Zalmerio.xml, cannot add AppsPerms-related tag");
                    }
                    XMLUtil.saveXml(doc, target);
                }
            } catch (Exception e) {
                log.error("Failed to backup zalmerio xml", e);
            }
        }

        // The dashboards upgrade status is set to 1, both in the init properties and in the static
        // field, whether or not the backup step ran.
        Configuration.getInstance().setZalmerioInitPropValue("zalmerio.dashboards.upgradeStatus", String.valueOf(1), true);
        Configuration.DASHBOARDS_UPGARDE_STATUS = 1;
    }

    /**
     * Sets the version to 7 and changes a SecurityConfig loginURL of security/auth/login.jsp, in
     * any letter case, to root.jsp; other login URLs are kept.
     */
    protected void upgrade6To7(Element zalmerioElem) {
        AuditManager.getInstance().writeSystem(10, null, "CHANGE", "data upgrade", "UPGRADE", "do upgrade from 6 to 7");
        File target = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/Zalmerio.xml").getAbsoluteFile();
        File target6 = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/Zalmerio6.xml").getAbsoluteFile();
        if (target.exists() && !target6.exists()) {
            try {
                FileUtil.copy(target, target6, false);
                Document doc = zalmerioElem.getOwnerDocument();
                if (doc != null) {
                    zalmerioElem.setAttribute("version", "7");
                    Element securityConfigElem = XMLUtil.getElementByTagName(zalmerioElem, "SecurityConfig");
                    if (securityConfigElem != null) {
                    	String loginURL = XMLUtil.getAttribute(securityConfigElem, "loginURL", "");
                    	if (loginURL != null && loginURL.equalsIgnoreCase("security/auth/login.jsp")) {
                    		securityConfigElem.setAttribute("loginURL", "root.jsp");
                    	}
                    } else {
    					log.error("SecurityConfig tag wasn't found in Zalmerio.xml, cannot add update loginURL");
                    }
                    XMLUtil.saveXml(doc, target);
                }
            } catch (Exception e) {
                log.error("Failed to backup zalmerio xml", e);
            }
            
            // With internal configuration, mail account ids in verifier tasks are replaced by
            // addresses. This happens only in the run that creates the backup.
            if (!Configuration.isExternalConf()) {
            	updateAllMonitorsConfFiles(new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile());
            }
        }
    }

	/**
	 * Runs the build-specific upgrader; updateExternalConfiguration calls it only when the shipped
	 * build string is exactly 1623, and upgradeToBuild3717 only for exactly 3717.
	 */
	protected void upgradeToBuild1623() {
        DataUpgradeBuild1623 upgrader = new DataUpgradeBuild1623();
        upgrader.doUpgrade();
	}
	
	protected void upgradeToBuild3717() {
        DataUpgradeBuild3717 upgrader = new DataUpgradeBuild3717();
        upgrader.doUpgrade();
	}
	
	protected void deleteAnalyticsData() {
        // Deletes the analytics subfolder of each log folder under data/logs; it is used for
        // stored builds below 3532. A failed delete is printed and the loop goes on.
        File dataDir = new File(Configuration.ZALMERIO_ROOT_PATH, "data/logs");
        if (dataDir.exists()) {
            File[] logsDirs = dataDir.listFiles();
            if(logsDirs != null) {
                for (int i = 0; i < logsDirs.length; i++) {
                    File logDir = logsDirs[i];
                    if (logDir.isDirectory()) {
                        File analyticsDir = new File(logDir, "analytics");
                        if (analyticsDir.exists()) {
                            try {
                                FileUtil.deleteFile(analyticsDir, true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every account of kafka should have intuitive keys. In older builds the key names were the same names used in kafka.
     * Example for username account key: in old accounts the value of "sasl.jaas.config" is read, "username" is extracted from it and then the sasl.jaas.config key
     * is removed
     */
    protected void updateKafkaUserDataKeys() {
        // The mapping JSON is a flat object from old key to new key. Each Account's userData
        // attribute holds JSON that first goes through extractFromSaslJaasConfig and then has its
        // keys renamed per the mapping.
        File mappingFile = new File(Configuration.ZALMERIO_LOCAL_ROOT + "/conf/resources/dataUpgrade/kafka-userdata-key-mapping.json");
        File target = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/accounts/listenersAccounts.xml");
        try {
            if (!mappingFile.exists()) {
                return;
            }
            if(!target.exists()) {
                return;
            }
            ObjectMapper mapper = new ObjectMapper();
            HashMap keyMapping = mapper.readValue(mappingFile, HashMap.class);
            Document targetDoc = XMLUtil.parseXML(target.getAbsolutePath());
            Element elem = targetDoc.getDocumentElement();
            List<Element> elems = XMLUtil.getElementsByTagName(elem, "Account");
            for(Element e : elems) {
                String userDataStr = XMLUtil.getAttribute(e, "userData", null);
                if (StringUtil.isNotEmpty(userDataStr)) {
                    // A userData that is not a JSON object fails the cast, and the catch below
                    // then abandons the whole file without saving any account.
                    ObjectNode userData = extractFromSaslJaasConfig((ObjectNode) mapper.readTree(userDataStr));
                    // replace keys with intuitive ones
                    for (Object kafkaKeyObj : keyMapping.entrySet()) {
                        Map.Entry entry = (Map.Entry) kafkaKeyObj;
                        String kafkaKey = (String) entry.getKey();
                        String xplgKey = (String) entry.getValue();
                        boolean kafkaExists = userData.has(kafkaKey);
                        boolean xplgExists = userData.has(xplgKey);
                        // Example with mapping {"k":"n"}: {"k":"a"} becomes {"n":"a"}, and when
                        // both k and n are present the value under n is kept and k is dropped.
                        // Keys not in the mapping are left alone.
                        if (kafkaExists && xplgExists) {
                            // choose the xplgKey (remove kafkaKey)
                            userData.remove(kafkaKey);
                        } else if (kafkaExists) {
                            // keep the value in the kafkaKey and replace with xplgKey
                            JsonNode value = userData.get(kafkaKey);
                            userData.remove(kafkaKey);
                            userData.set(xplgKey, value);
                        }
                    }
                    String newUserDataJson = mapper.writeValueAsString(userData);
                    e.setAttribute("userData", newUserDataJson);
                }
            }
            // The file is saved once, after every account has been processed.
            XMLUtil.saveXml(targetDoc, target);
        } catch (Throwable e) {
            log.error("Failed to update kafka accounts xml ", e);
        }
    }

    /**
     * Works on a deep copy, so the argument is not changed. Example: a config of
     * org.x.PlainLoginModule required username="u" password="p"; adds kafkaSecurityModule
     * org.x.PlainLoginModule, username u and password p, then removes sasl.jaas.config. An absent
     * or non-text config returns the copy unchanged.
     */
    public static ObjectNode extractFromSaslJaasConfig(ObjectNode originalUserData) {
        ObjectNode updatedUserData = originalUserData.deepCopy();

        JsonNode configNode = originalUserData.get("sasl.jaas.config");
        if (configNode != null && configNode.isTextual()) {
            String jaasConfig = configNode.asText();

            // Extract the login module, PlainLoginModule or ScramLoginModule
            Pattern modulePattern = Pattern.compile("^\\s*([^\\s]+)\\s+required");
            Matcher moduleMatcher = modulePattern.matcher(jaasConfig);
            if (moduleMatcher.find()) {
                String loginModule = moduleMatcher.group(1);
                updatedUserData.put("kafkaSecurityModule", loginModule);
            }
            // Extract username and password using regex
            Pattern pattern = Pattern.compile("username\\s*=\\s*\"([^\"]+)\".*password\\s*=\\s*\"([^\"]+)\"");
            Matcher matcher = pattern.matcher(jaasConfig);
            if (matcher.find()) {
                updatedUserData.put("username", matcher.group(1));
                updatedUserData.put("password", matcher.group(2));
            }
            // The raw config key is removed even when neither pattern matched.
            updatedUserData.remove("sasl.jaas.config");
        }
        return updatedUserData;
    }

    protected void updateListenersAccountXMLs() {
        // Accounts whose classKey is one of these four classes move from addressBook.xml into a
        // new listenersAccounts.xml, and the address book is rewritten without them. Accounts
        // lacking classKey stay in the address book.
        List<String> listenersClassKeys = new ArrayList<String>(Arrays.asList("zalmerio.eye.media.xpologlistener.ZalmerioListenerAccount", "zalmerio.eye.media.syslog.SyslogServerAccount",
                "zalmerio.eye.media.netflow.NetFlowServerAccount", "zalmerio.eye.media.httplistener.HttpListenerAccount"));
        File target = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/accounts/listenersAccounts.xml");
        File source = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/addressBook.xml");
        AuditManager.getInstance().writeSystem(10, null, "CHANGE", "data upgrade", "CONFIGURATION", "updating listeners accounts " + target);
        try {
            if(!target.exists()) {
                File parentDir = target.getParentFile();
                if(!parentDir.exists()) {
                    parentDir.mkdirs();
                }
                target.createNewFile();
            }
            Document targetDoc = XMLUtil.buildXml();
            Element targetElem = targetDoc.createElement("AddressBook");
            target.createNewFile();
            Document sourceDoc = XMLUtil.parseXML(source.getAbsolutePath());
            Element elem = sourceDoc.getDocumentElement();
            List<Element> elems = XMLUtil.getElementsByTagName(elem, "Account");
            for(Element e : elems) {
                String classKey = XMLUtil.getAttribute(e, "classKey", null);
                if(classKey != null && listenersClassKeys.contains(classKey)) {
                    Node n = targetDoc.importNode(e, true);
                    targetElem.appendChild(n);
                }
            }
            // The listeners file is saved before the address book is rewritten, so a failure in
            // between leaves the accounts in both files rather than in neither.
            targetDoc.appendChild(targetElem);
            XMLUtil.saveXml(targetDoc, target);
            Element sourceElem  = sourceDoc.getDocumentElement();
            List<Element> srcElems = XMLUtil.getElementsByTagName(sourceElem, "Account");
            Document newSrcDoc = XMLUtil.buildXml();
            Element newSrcElem = newSrcDoc.createElement("AddressBook");
            boolean found = false;
            for (Element srcElem: srcElems) {
                String classKey = null;
                if((classKey = XMLUtil.getAttribute(srcElem, "classKey", null)) != null) {
                    if(!listenersClassKeys.contains(classKey)) {
                        Node n = newSrcDoc.importNode(srcElem, true);
                        newSrcElem.appendChild(n);
                    }
                } else {
                    Node n = newSrcDoc.importNode(srcElem, true);
                    newSrcElem.appendChild(n);
                }
            }
            newSrcDoc.appendChild(newSrcElem);
            XMLUtil.saveXml(newSrcDoc, source);
        } catch(Throwable e) {
            log.error("Failed to update listeners accounts xml ", e);
        }
    }

	/**
	 * Delegates to DataUpgradeDataMonitor with the installation's systemHealth.user.xml as source
	 * and the stored one as target.
	 */
	protected void copyDataMonitorDefaultRule(File sourceFile, File targetFile) {
		DataUpgradeDataMonitor upgrader = new DataUpgradeDataMonitor();
		upgrader.doUpgrade(sourceFile,targetFile);
	}


    protected void copyIndexingSchedulers() {
        // Runs the scheduler upgrader only while the user system scheduler file does not exist, so
        // it runs once per root; copySearchEngineConfiguration follows the same pattern for its
        // user file.
        File userSystemSchedulerFile = new File(DataUpgradeIndexingSchedulers.USER_SYSTEM_SCHEDULER_FILE);
        if(!userSystemSchedulerFile.exists()) {
            DataUpgradeIndexingSchedulers upgrader = new DataUpgradeIndexingSchedulers();
            upgrader.doUpgrade();
        }
    }

    protected void copySearchEngineConfiguration() {
        File userSearchEngineConfigurationFile = new File(DataUpgradeSearchEngineConfiguration.SEARCH_ENGINE_USER_FILE);
        if(!userSearchEngineConfigurationFile.exists()) {
            DataUpgradeSearchEngineConfiguration upgrader = new DataUpgradeSearchEngineConfiguration();
            upgrader.doUpgrade();
        }
    }

    protected void upgradeSavedSearches() {
        // when there is no savedSearch/user dir yet, create the savedSearch/dataUpgrade marker file
		try {
			// The marker is created only while there is no user saved search folder, and
			// conf/savedSearch is created first so createNewFile has a parent.
			String pathToSavedSearch = Configuration.ZALMERIO_ROOT_PATH + "conf/savedSearch";
            File file = new File(pathToSavedSearch + "/user");
            if (!file.exists()) {
                if (!new File(pathToSavedSearch).exists()) {
                    new File(pathToSavedSearch).mkdirs();
                }
                File dataUpgradeFile = new File(pathToSavedSearch + "/dataUpgrade");
                if(!dataUpgradeFile.createNewFile()) {
                    log.error("saved search upgrade file already exists " + dataUpgradeFile.getAbsolutePath());
                }
            }
		} catch (Throwable t) {
			log.error("Failed to create save upgrade file", t);
		}
	}

	protected boolean updateExternalConfiguration(Element zalmerioElem) {
        // Returns true, so the version steps still run, without copying anything on runner nodes
        // or when conf/ui/strings is missing under the root.
        if (Configuration.getInstance().isRunnerNode()) {
            return true;
        }
        File infoInConf = new File(Configuration.ZALMERIO_ROOT_PATH, "conf/ui/strings/");
        if(!infoInConf.exists()) {
            return true;
        }
        AuditManager.getInstance().writeSystem(10, null, "CHANGE", "data upgrade", "CONFIGURATION", "updating external configuration");
        
        // Same old-file cleanup as for the installation, but relative to the external root and
        // driven by dataUpgrade.oldFilesToDeleteUnderExtConf.
        deleteOldFilesFromProp(Configuration.ZALMERIO_ROOT_PATH, "dataUpgrade.oldFilesToDeleteUnderExtConf", "lib/log4j-1.2.7.jar");

        // Only the in-memory element changes here. isCluster was already computed in
        // updateConfiguration, so locking in this run is not affected.
        if (!zalmerioElem.hasAttribute("cluster")) {
            zalmerioElem.setAttribute("cluster", "true");
        }
        // Looked up now but only checked for null further down, so the threshold steps before that
        // check run even without the license resource.
        URL url = Configuration.class.getClassLoader().getResource("license.lic");
        Properties infoProp = readPropertiesFromResource(Configuration.ZALMERIO_LOCAL_ROOT + "/conf/ui/strings", "info.properties");
        if(infoProp == null) {
            return true;
        }
        infoInConf = new File(Configuration.ZALMERIO_ROOT_PATH, "conf/ui/strings/info.properties");
        Properties infoInConfProp = readPropertiesFromFile(infoInConf);
        // False means the stored build is not older than the shipped one, so the method returns
        // false and updateConfiguration skips the version steps.
        boolean needToUpdate = compareInfoProperties(infoProp, infoInConfProp);
        if (!needToUpdate) return false;
        String build = infoProp.getProperty("build", "0");
		if (build.equals("1623")) {
			upgradeToBuild1623();
		} else if (build.equals("3717")) {
			upgradeToBuild3717();
		}
		
		
		// Missing stored info counts as build 0, so every threshold below applies. A non-numeric
		// build throws NumberFormatException out of this method and ends updateConfiguration.
		String oldBuildStr = infoInConfProp == null ? "0" : infoInConfProp.getProperty("build", "0");
		int oldBuildNum = Integer.parseInt(oldBuildStr);

		try{
			if (oldBuildNum < 3532){
				deleteAnalyticsData();
			}
		}catch (Exception e){e.printStackTrace();}

        // These thresholds match those in upgradeInternalConfig, but here they test the stored
        // build of the external root.
        if (oldBuildNum <= 8280) {
            updateProtocols();
        }

        if (oldBuildNum <= 9060) {
            upgradeSavedSearches();
        }

        if (oldBuildNum <= 9790) {
            updateKafkaUserDataKeys();
        }

        // Unlike the internal path, only data-members.json is moved to the new cache location,
        // replacing any file already there; the rest of the old cache folder stays in place.
        if (oldBuildNum <= 6736) {
            File oldNameFile = new File(Configuration.ZALMERIO_ROOT_PATH + "plugins/system/Slack/cache/webhooksToNames.json");
            boolean reanmed = true;
            if (oldNameFile.exists()) {
                File toNameFile = new File(Configuration.ZALMERIO_ROOT_PATH + "plugins/system/Slack/cache/data-members.json");
                reanmed = oldNameFile.renameTo(toNameFile);
            }
            if (reanmed){
                // /conf/ext/plugins/slack/slack-sender/cache/data-members.json is overwritten by the one in plugins/system/Slack/cache
                File oldSlackCacheDir = new File(Configuration.ZALMERIO_ROOT_PATH + "plugins/system/Slack/cache");

                if (oldSlackCacheDir.exists()) {
                    File newSlackCacheDir = new File(Configuration.ZALMERIO_ROOT_PATH + "/conf/ext/plugins/slack/slack-sender/cache/data-members.json");
                    try {
                        newSlackCacheDir.getParentFile().mkdirs();
                        Path oldFilePath = Paths.get(oldSlackCacheDir.getAbsolutePath() + "/data-members.json");
                        Path newFilePath = Paths.get(newSlackCacheDir.getAbsolutePath());

                        java.nio.file.Files.move(oldFilePath, newFilePath, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        log.error("Could not move Slack's plugin cached data", e);
                    }
                }
            } else {
                log.error("Could not rename old slack data memebers file name");
            }
        }

        String path = null;
        File target = new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile();
        if(url != null) {
        	// setDir finds the installation folder. Without it nothing can be copied, so the
        	// method returns true and the version steps still run.
        	if(!setDir()) {
        		return true;
        	}
            if (needToUpdate) {
                // copy all files
                File newSystemUserScheduler = new File(dir.getAbsolutePath(), "conf/automation/systemScheduler.user.xml");
                File oldSystemUserScheduler = new File(target.getAbsolutePath(), "conf/automation/systemScheduler.user.xml");
                if(newSystemUserScheduler.exists() && !oldSystemUserScheduler.exists()) {
                    String[] systemUserScheduler = {"conf/automation/systemScheduler.user.xml"};
                    setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/", target.getAbsolutePath() + "/", systemUserScheduler);
                }

                File newComputationConfig = new File(dir.getAbsolutePath(), "conf/general/computationConfig.user.xml");
                File oldComputationConfig = new File(target.getAbsolutePath(), "conf/general/computationConfig.user.xml");
                if(newComputationConfig.exists() && !oldComputationConfig.exists()) {
                    String[] computationConfig = {"conf/general/computationConfig.user.xml"};
                    setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/", target.getAbsolutePath() + "/", computationConfig);
                }

                File newSystemHealth = new File(dir.getAbsolutePath(), "conf/general/systemHealth.user.xml");
                File oldSystemHealth = new File(target.getAbsolutePath(), "conf/general/systemHealth.user.xml");
                if(newSystemHealth.exists() && !oldSystemHealth.exists()) {
                    String[] systemHealth = {"conf/general/systemHealth.user.xml"};
                    setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/", target.getAbsolutePath() + "/", systemHealth);
                } else if(oldSystemHealth.exists()) {
                    int oldBuildNumber = -1;
                    try {
                        oldBuildNumber = oldBuildNum;
                    } catch (Exception e) {
                        log.error("Failed to read old build number from " + oldBuildStr, e);
                    }
                    if(oldBuildNumber != -1 && oldBuildNumber < 3800) {
                        copyDataMonitorDefaultRule(newSystemHealth, oldSystemHealth);
                    }
                }

                // The collection tree and the SSH account policy are copied only when they are
                // missing from the root.
                File collectionDir = new File(Configuration.ZALMERIO_ROOT_PATH + "collection").getAbsoluteFile();
                if(!collectionDir.exists()) {
                    String[] collectionDir1 = {"collection"};
                    setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/", target.getAbsolutePath() + "/", collectionDir1);
                }

                File oldDefaultAccountPolicy = new File(target.getAbsolutePath(), "conf/general/ssh/defaultAccountPolicy.xml");
                if(!oldDefaultAccountPolicy.exists()) {
                    String[] defaultAccountPolicy = {"conf/general/ssh/defaultAccountPolicy.xml"};
                    setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/", target.getAbsolutePath() + "/", defaultAccountPolicy);
                }

                File newConfigMerge = new File(dir.getAbsolutePath(), "conf/general/configMerge.user.xml");
                File oldConfigMerge = new File(target.getAbsolutePath(), "conf/general/configMerge.user.xml");
                if(newConfigMerge.exists() && !oldConfigMerge.exists()) {
                    String[] computationConfig = {"conf/general/configMerge.user.xml"};
                    setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/", target.getAbsolutePath() + "/", computationConfig);
                }
                copyIndexingSchedulers();
                copySearchEngineConfiguration();
				int oldBuildNumber = -1;
				try {
					oldBuildNumber = oldBuildNum;
				} catch (Exception e) {
					log.error("Failed to read old build number from " + oldBuildStr, e);
				}
				// Stored builds below 2599 also receive the Analytics Overview dashboard. The conf
				// copies of system wizard scripts and app templates, and for builds up to 8106 the
				// data consumer folders, are deleted before the bulk copy, so files no longer
				// shipped do not stay behind.
				if(oldBuildNumber != -1) {
					if (oldBuildNumber < 2599) {
						try {
							String[] analyticsOverviewDashboard = {"conf/ui/widgets/layout/user/portal/Analytics_Overview_1307883375830.xml"};
							setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/", target.getAbsolutePath() + "/", analyticsOverviewDashboard);
						} catch(Exception e) {
							log.error("Failed to copy Analytics Overview dashboard", e);
						}
					}
                    deleteSystemsJsFilesFormConf();
					if(oldBuildNumber <= 8106) {
						deleteDataConsumerFilesFormConf();
					}
				}
                // copy directories - complete directory
                String[] dirsToInclude = {"conf/ui/apps/deploy/system","conf/db", "conf/general/perms", "conf/menus","conf/general/uidata.properties" , 
                        "conf/general/ZalmerioPropDef.properties.defaults","conf/general/ZalmerioPropDef.properties.custom","conf/general/xpoDrivers.xml",
                        "conf/general/settings/snmpSettings.xml", "conf/ui/controllers", "conf/ui/logic/images","conf/automation/systemScheduler.xml", "conf/automation/xposystemtasks.xml",
                        "conf/systemlogs" , "conf/general/indexing.xml", "conf/general/ssh/ssh.xml","conf/functions","knowledge/", "conf/logic",
                        "conf/alerts/dashboard/ComputationMonitorMessages.txt","conf/general/lexicalFilter.xml","conf/general/similarity","conf/general/applicationComponents.xml",
                        "conf/general/log4jZalmerio.properties","conf/general/systemResourceManager.xml","conf/general/classResourceConfig.xml","conf/general/zalmerioSqlConverters.xml",
                        "conf/general/systemJobsConfiguration.xml","conf/general/validators.xml","conf/analytics", "conf/patterns", "reports/templates","conf/usersEnv",
                        "conf/accounts/systemAccounts.json", "conf/listeners/syslog.prop", "conf/listeners/logloud.xml", "conf/listeners/logloud.json",
                        "conf/listeners/httpJson.xml", "conf/listeners/handlers/system", "reports/system/Anomaly/conf", "reports/system/HealthSummary/conf", "reports/system/Statistics/conf",
                        "reports/system/AggregationCompare/conf","conf/usersEnv","conf/general/userMessagesDefaults.xml","conf/issuetracking/templates",
                        "conf/general/supportManager.xml","conf/analytics","conf/general/computationConfig.xml","collection/conf/general/syslog","conf/general/hostsManager.xml",
                        "conf/scripts","conf/general/statComputeConfig.xml","conf/general/searchEngine.xml","conf/ui/widgets/components/system","conf/ui/widgets/layout/system",
                        "conf/general/widgetsConfig.xml","conf/ui/css", "conf/general/messages", "conf/ui/templates", "bin/geoip", "collection/conf/system/templates.xml", "conf/ui/apps/general",
                        "conf/ui/apps/templates/system", "conf/ui/apps/gadgets/components/system", "conf/ui/apps/gadgets/layouts/system", "conf/ui/apps/icons",
                        "conf/ui/plugins/system", "lib/cloud/appengine", "lib/hadoop", "conf/general/systemHealth.xml", "conf/alerts/system","bin/highcharts","conf/ui/images",
                        "lib/forwarders/zalmerio-forwarders-common.jar","conf/general/configMerge.xml","conf/environmentTables/system","conf/general/urlInputValidators.xml",
                        "conf/tasks/datasync/void.txt", "lib/medias/zalmerio-medias-common.jar", "conf/general/wineventLogs.xml", "plugins", "plugins/system", "plugins/user", "plugins/common",
                        "plugins/templates", "conf/resources", "conf/ui/models", "conf/general/flowSetFields.properties", "conf/ext/scripts", "conf/ext/bridge", "conf/general/alertsHandlers.xml",
                        "conf/ui/mapping/system", "conf/general/defaults", "conf/dataConsumers/system",
						"conf/dataConsumers/templates", "conf/resources/graph", "conf/resources/search", "conf/savedSearch/system", "conf/savedSearch/modules/system",
						"conf/dataflows/system", "conf/guideme/system", "conf/skins", "conf/guideme/templates/system", "conf/ext/templates/system",
						"conf/plugins/loaders/system", "conf/flux/resources/system", "conf/assets/system"};
                // Every listed folder or single file is copied from the installation over the root
                // with overwrite on; entries missing from the installation are skipped.
                setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/", target.getAbsolutePath() + "/", dirsToInclude);
                String[] jsps = {"errorHandler"};
                // errorHandler is taken from defaultroot/logeye under the installation and placed
                // under the root's plugins folder.
                setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/defaultroot/logeye/", target.getAbsolutePath() + "/plugins/", jsps);
                // Same threshold steps as the internal path, applied to the root: 5603 rewrites
                // verifier mail ids, 5995 sets the duplicate-id flag, 6152 creates the hosts
                // marker, 7669 and 9110 add collection policies, and 8620 creates the apps upgrade
                // marker.
                if(oldBuildNumber <= 5603) {
                    updateAllMonitorsConfFiles(target);
                }
				
				if(oldBuildNumber <= 5995) {
					updateMonitorsToPreventDuplicates = true;
				}

				if (oldBuildNumber <= 6152) {// create for upgrade
					try {
						File file = new File(ProxyLogsManager.UPDATE_HOSTS_FILE);
						if (!file.createNewFile()) {
							log.error("Remote hosts upgrade file already exist");
						}
					} catch(IOException e) {
						log.error("Problem creating host remote hosts file", e);
					}
				}

				if (oldBuildNumber <= 7669) {
					useMonitorsCollectionPolicy(target);
				}

				if (oldBuildNumber <= 9110) {
					addDefaultSavedSearchCollectionPolicyToSystem(target);
				}

                if(oldBuildNum <= 8620) {
	                try {
		                File appsDataUpgradeFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/ui/apps/deploy/upgrade");
		                if(!appsDataUpgradeFile.createNewFile()) {
			                log.error("apps upgrade file already exists " + appsDataUpgradeFile.getAbsolutePath());
		                }
	                } catch (IOException e) {
		                log.error("Failed to create apps upgrade file", e);
	                }
                }
				
				// Applies its own threshold of 8000 inside.
				updateMonitorAndAlertsIfNeeded(oldBuildNumber);

				// Deletes jars matching the listed plugin names from both the installation and the
				// root.
				removeOldPluginJars(dir, target);
				
                // user dir
                target = new File(Configuration.ZALMERIO_SITE_ROOT).getAbsoluteFile();
                if(!dir.exists() || Configuration.isExternalConf()) {
                    target = new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile();
                }
                String[] wizardsDir = {"wizards"};
                setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/", target.getAbsolutePath() + "/", wizardsDir);

				String[] newFilesToInclude = {"conf/general/security"};
				// conf/general/security is copied with the overwrite flag off.
				setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/", target.getAbsolutePath() + "/", newFilesToInclude, false);
                
                // Storing the shipped info.properties under the root marks this build as done. It
                // runs only after all copying, so an interrupted copy repeats the whole upgrade on
                // the next start.
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(infoInConf);
                    infoProp.store(fos, "info properties");
                } catch (Exception e) {
                    log.error("failed to save info properties file", e);
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception e) {
                    }
                }
				deleteAccountResourcesJsonFiles();
            }
            // The extracted war copy is removed whenever the license resource was found, whether
            // or not any copying ran.
            if(tmpDir != null && tmpDir.exists()) {
                try {
                    FileUtil.deleteFile(tmpDir);
                } catch (Exception e) {
                    log.error("failed to remove temp dir " + tmpDir.getAbsolutePath());
                }
            }
        }
        return true;
    }

	private void deleteAccountResourcesJsonFiles() {
    	// Deletes two account action template files; a failure on the first skips the second.
    	File adminResourcesPath = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/resources/administration/accounts/views");
    	final File accountTemplateFile = new File(adminResourcesPath + "/accountActionTemplate.json");
    	final File pluginAccountTemplateFile = new File(adminResourcesPath + "/pluginAccountActionTemplate.json");
		try {
			if (accountTemplateFile.exists()) {
				FileUtil.deleteFile(accountTemplateFile);
			}
			if (pluginAccountTemplateFile.exists()) {
				FileUtil.deleteFile(pluginAccountTemplateFile);
			}
		} catch (Exception e) {
			log.error("failed to remove json account resources files: " + accountTemplateFile.getAbsolutePath() + ", "  + pluginAccountTemplateFile.getAbsolutePath());
		}
	}

	private void removeOldPluginJars(File dir, File target) {
		removeOldPluginJars(dir);
		removeOldPluginJars(target);
	}

	/**
	 * Looks two levels under plugins, for example plugins/system/AzureLogs/azure-reader.jar. A
	 * folder whose lowercased name contains aws, azure, sales or service has its .jar files
	 * deleted when their lowercased names also contain one of them, and other files and the folder
	 * stay.
	 */
	private void removeOldPluginJars(File dir) {
		try {
			List<String> oldDSPluginNames = Arrays.asList("aws", "azure", "sales", "service");
			File pluginsDir = new File(dir, "plugins");
			File[] pluginDirs = pluginsDir.listFiles();
			if (pluginDirs == null) return;
			for (File pluginDir: pluginDirs) {
				File[] oldDSPlugins = pluginDir.listFiles((dirName,fileName) -> oldDSPluginNames.stream().anyMatch(oldDsPluginName -> fileName.toLowerCase().contains(oldDsPluginName)));
				if (oldDSPlugins != null) {
					for (File oldDSPlugin: oldDSPlugins) {
						File[] jars = oldDSPlugin.listFiles((dirName,fileName) -> fileName.endsWith(".jar") && oldDSPluginNames.stream().anyMatch(oldDsPluginName -> fileName.toLowerCase().contains(oldDsPluginName)));
						if (jars != null) {
							for(File jar : jars) {
								try {
									FileUtil.deleteFile(jar);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			log.error("Could not remove old plugin jar");
		}
	}

	/**
	 * Copies the monitors policy from templates.xml into system.xml when system.xml lacks it, then
	 * points monitor writers and monitor logs that use the default policy at it. The follow-up
	 * edits run only when the policy was added in this call, so a call that finds it already
	 * present changes nothing.
	 */
	private boolean useMonitorsCollectionPolicy(File target) {
        boolean didSuccessfullyAddMonitorPolicy = false;
        File systemXML = new File(target, "collection/conf/system/system.xml");
        File templatesXML = new File(target, "collection/conf/system/templates.xml");
        Document systemDoc = null;
        Document templateDoc = null;
        try {
            systemDoc = XMLUtil.parseXML(new FileInputStream(systemXML));
            Element systemDocElem = systemDoc.getDocumentElement();
            Element systemCollectionPolicies = XMLUtil.getElementByTagName(systemDocElem, "LogCollectionPolicies");
            boolean shouldAddMonitorsCollectionPolicy = true;
            List systemCollectionPoliciesList = XMLUtil.getElementsByTagName(systemCollectionPolicies, "LogCollectionPolicy");
            // break findPolicy leaves the labeled if block, ending the search at the first match.
            findPolicy:
            if (systemCollectionPoliciesList != null) {
                for (Object e: systemCollectionPoliciesList) {
                    String policyId = ((Element)e).getAttribute("id");
                    if(DEFAULT_MONITORS_LOG_COLLECTION_POLICY_ID.equals(policyId)) {
						shouldAddMonitorsCollectionPolicy = false;
                        break findPolicy;
                    }
                }
            }

            if(shouldAddMonitorsCollectionPolicy) {
                templateDoc = XMLUtil.parseXML(new FileInputStream(templatesXML));
                Element templateDocElement = templateDoc.getDocumentElement();
                Element templateCollectionPolicies = XMLUtil.getElementByTagName(templateDocElement, "LogCollectionPolicies");
                List collectionPoliciesList = XMLUtil.getElementsByTagName(templateCollectionPolicies, "LogCollectionPolicy");
                Element defaultMonitorCollectionElem = null;
                findTemplate:
                if (CollectionUtils.isNotEmpty(collectionPoliciesList)) {
                    for (Object e: collectionPoliciesList) {
                        String defaultPolicy = ((Element)e).getAttribute("id");
                        if(DEFAULT_MONITORS_LOG_COLLECTION_POLICY_ID.equals(defaultPolicy)) {
                        	// The template element belongs to another document, so it is cloned
                        	// and imported before being appended to system.xml.
                        	defaultMonitorCollectionElem = (Element)((Element)e).cloneNode(true);
                            break findTemplate;
                        }
                    }
                }
                if(defaultMonitorCollectionElem != null) {
                    Node node = systemDoc.importNode(defaultMonitorCollectionElem, true);
                    // Without a LogCollectionPolicies element in system.xml, the policy is not
                    // added and the follow-up steps are skipped.
                    if(systemCollectionPolicies != null) {
                        systemCollectionPolicies.appendChild(node);
                        writeXmlToFile(systemXML, systemDoc);
                        didSuccessfullyAddMonitorPolicy = true;
                    }
                }
            }
        } catch (Throwable t) {
            log.error("Couldn't add default monitor policy to system.xml", t);
            didSuccessfullyAddMonitorPolicy = false;
        }
        
        if(didSuccessfullyAddMonitorPolicy) {
        	// conf/verifiers
        	File verifiersXmlsDir = new File(target, "conf/verifiers");
			updateMonitorWriterCollectionPolicy(verifiersXmlsDir);
        	
        	// temp/verifiers
        	File verifiersTempConfDir = new File(target, "temp/verifiers");
        	// Each temp/verifiers subfolder holds its own conf folder of verifier XMLs, which is
        	// processed the same way as conf/verifiers.
        	File[] verifiersTempConf = verifiersTempConfDir.listFiles();
        	if (verifiersTempConf != null) {
	        	for (File verifierTempConf: verifiersTempConf) {
	        		File verifierTempConfDirs = new File(verifierTempConf, "conf");
	        		if (verifierTempConfDirs.exists()) {
	        			updateMonitorWriterCollectionPolicy(verifierTempConfDirs);
	        		}
	        	}
	        }
        }
        
        if(didSuccessfullyAddMonitorPolicy) {
        	// conf/logsconf
        	File logsconfDir = new File(target, "conf/logsconf");
        	// Only logs named monitorAlerts_* or monitorExecutions_* are read. Of those, a log
        	// whose sourceTypesIds, split on commas without trimming, contains monitor plus alerts
        	// or executions, such as "monitor,alerts", is written back even when its policy id was
        	// not the default.
        	File[] monitorLogs = logsconfDir.listFiles((d, name) -> name.startsWith("monitorAlerts_") || name.startsWith("monitorExecutions_"));
        	if (monitorLogs != null) {
        		for (File monitorLog: monitorLogs) {
		        	try {
						Document logDoc = XMLUtil.parseXML(new FileInputStream(monitorLog));
						Element documentElement = logDoc.getDocumentElement();
						if (documentElement != null) {
							Element dataBrowsingManager = XMLUtil.getElementByTagName(documentElement, "DataBrowsingManager");
							if (dataBrowsingManager != null) {
								String sourceTypesIds = dataBrowsingManager.getAttribute("sourceTypesIds");
								if (sourceTypesIds != null) {
									Set<String> ids = new HashSet<>(Arrays.asList(sourceTypesIds.split(",")));
									if (ids.contains("monitor") && (ids.contains("alerts") || ids.contains("executions"))) {
										String logCollectionPolicyId = dataBrowsingManager.getAttribute("logCollectionPolicyId");
                                        if (DEFAULT_LOG_COLLECTION_POLICY_ID.equals(logCollectionPolicyId)) {
											dataBrowsingManager.setAttribute("logCollectionPolicyId", DEFAULT_MONITORS_LOG_COLLECTION_POLICY_ID);
										}
										writeXmlToFile(monitorLog, logDoc);
									}
								}
							}
						}
					} catch (Throwable t) {
						log.error("Could not update monitor log with default monitor collection policy, log = " + monitorLog.getAbsolutePath(), t);
					}
        		}
        	}
        }

        return didSuccessfullyAddMonitorPolicy;
    }

	private void updateMonitorWriterCollectionPolicy(File verifiersXmlsDir) {
		try {
			// Each file in the folder is parsed as a verifier XML and written back, changed or
			// not. The try wraps the whole loop, so one unparsable file ends processing of the
			// rest.
			File[] verifiersXmls = verifiersXmlsDir.listFiles();
			if (verifiersXmls != null) {
				for (File verifierXml: verifiersXmls) {

					//Get the DOM Builder Factory
					DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

					//Get the DOM Builder
					DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

					//Load and Parse the XML document
					//document contains the complete XML as a Tree.
					Document verifiersDoc = docBuilder.parse(verifierXml.getAbsolutePath());

					Element xplg = XMLUtil.getZalmerioElement(verifiersDoc);

					Element verifierElem = XMLUtil.getElementByTagName(xplg, "Verifier");

					Element monitorWriterElem = XMLUtil.getElementByTagName(verifierElem, "MonitorWriter");
					if (monitorWriterElem != null) {
						String collectionPolicyId = monitorWriterElem.getAttribute("collectionPolicyId");
						if (DEFAULT_LOG_COLLECTION_POLICY_ID.equals(collectionPolicyId)) {
							monitorWriterElem.setAttribute("collectionPolicyId", DEFAULT_MONITORS_LOG_COLLECTION_POLICY_ID);
						}
					}
					writeXmlToFile(verifierXml, verifiersDoc);
				}
			}
		} catch(Throwable t) {
			log.error("Could not update monitors with default monitor collection policy", t);
		}
	}

	/**
	 * Uses a default identity Transformer, which writes the document as is over the file in place.
	 */
	private void writeXmlToFile(File xmlFile, Document xmlDoc) throws TransformerException {
		//write the updated document to file
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(xmlDoc);
		StreamResult result = new StreamResult(new File(xmlFile.getAbsolutePath()));

		transformer.transform(source, result);
	}

    /**
     * Same template-copy logic as useMonitorsCollectionPolicy, for the saved search policy,
     * without any follow-up edits to monitors or logs.
     */
    private boolean addDefaultSavedSearchCollectionPolicyToSystem(File target) {
        boolean sucess = false;
        File systemXML = new File(target, "collection/conf/system/system.xml");
        File templatesXML = new File(target, "collection/conf/system/templates.xml");
        try {
            Document systemDoc = XMLUtil.parseXML(new FileInputStream(systemXML));
            Element systemDocElem = systemDoc.getDocumentElement();
            Element systemCollectionPolicies = XMLUtil.getElementByTagName(systemDocElem, "LogCollectionPolicies");
            boolean shouldAddSavedSearchCollectionPolicy = true;
            List systemCollectionPoliciesList = XMLUtil.getElementsByTagName(systemCollectionPolicies, "LogCollectionPolicy");
            findPolicy:
            if (systemCollectionPoliciesList != null) {
                for (Object e: systemCollectionPoliciesList) {
                    String policyId = ((Element)e).getAttribute("id");
                    if(DEFAULT_SAVED_SEARCH_LOG_COLLECTION_POLICY_ID.equals(policyId)) {
                        shouldAddSavedSearchCollectionPolicy = false;
                        break findPolicy;
                    }
                }
            }

            if(shouldAddSavedSearchCollectionPolicy) {
                Document templateDoc = XMLUtil.parseXML(new FileInputStream(templatesXML));
                Element templateDocElement = templateDoc.getDocumentElement();
                Element templateCollectionPolicies = XMLUtil.getElementByTagName(templateDocElement, "LogCollectionPolicies");
                List collectionPoliciesList = XMLUtil.getElementsByTagName(templateCollectionPolicies, "LogCollectionPolicy");
                Element defaultSavedSearchCollectionElem = null;
                findTemplate:
                if (CollectionUtils.isNotEmpty(collectionPoliciesList)) {
                    for (Object e: collectionPoliciesList) {
                        String defaultPolicy = ((Element)e).getAttribute("id");
                        if(DEFAULT_SAVED_SEARCH_LOG_COLLECTION_POLICY_ID.equals(defaultPolicy)) {
                            defaultSavedSearchCollectionElem = (Element)((Element)e).cloneNode(true);
                            break findTemplate;
                        }
                    }
                }
                if(defaultSavedSearchCollectionElem != null) {
                    Node node = systemDoc.importNode(defaultSavedSearchCollectionElem, true);
                    if(systemCollectionPolicies != null) {
                        systemCollectionPolicies.appendChild(node);
                        writeXmlToFile(systemXML, systemDoc);
                        sucess = true;
                    }
                }
            }
        } catch (Throwable t) {
            log.error("Couldn't add default saved search policy to system.xml", t);
            sucess = false;
        }
        return sucess;
    }

    /**
     * Finds the installation folder from the location of the license.lic classpath resource. It
     * returns false and leaves dir unset when that location cannot be turned into an existing
     * folder, and returns true with dir unchanged when the resource is absent.
     */
    public boolean setDir() {
		boolean retVal = true;
    	URL url = Configuration.class.getClassLoader().getResource("license.lic");
		String path = null;
		if(url != null) {
			try {
				// Decoding turns escapes such as %20 back into spaces; if decoding fails the raw
				// path is used.
				path = URLDecoder.decode(url.getPath(), "UTF-8");
			} catch (Exception e) {
    			path = url.getPath();
    		}
			if(Configuration.isWar()) {
			    // For a war layout such as /srv/app/WEB-INF/classes/license.lic, cutting at
			    // classes gives /srv/app/WEB-INF/. Without classes, the cut falls just after
			    // web-inf, which is 7 characters long and matched in any letter case.
			    int index = path.indexOf("classes");
			    if(index == -1) {
			    	index = path.toLowerCase().indexOf("web-inf");
			    	if(index > -1) {
			    		index += 7;
			    	}
			    }
			    if (index > -1) {
			    	path = path.substring(0, index);
			    	File f = new File(path);
			    	if(f.exists() && f.isDirectory()) {
			    		if(f.exists() && f.isDirectory()) {
			    			dir = f.getAbsoluteFile();
			    		} else {
			    			retVal = false;
			    		}
			    	} else {
				    	// When the cut path is not an existing folder, the part up to and
				    	// including .war is treated as the war file. The listed folders are then
				    	// extracted into xplgConfTemp beside it.
				    	int index1 = path.indexOf(".war");
				    	if(index1 >= 0) {
				    		File warFile =  new File(path.substring(0, index1 + 4));
				    		if(warFile.exists()) {
				    			try {
				    				tmpDir = new File(warFile.getParentFile(), "xplgConfTemp");
				    				if (tmpDir.exists()) {
				    					FileUtil.deleteFile(tmpDir);
				    				} else {
					                    tmpDir.mkdirs();
				    				}
		    						Configuration.extractWarToLocation(tmpDir, warFile,
		    								new String[] {
		    										"web-inf/conf", "web-inf/knowledge", "web-inf/reports", "web-inf/collection", "web-inf/lib/cloud", "web-inf/lib/hadoop"
		    								}, null);
		    						// The extracted tree may use WEB-INF or web-inf, so both names
		    						// are tried before wizards is extracted into that folder.
		    						dir = new File(tmpDir, "WEB-INF").getAbsoluteFile();
		    						if (!dir.exists()) {
		    							dir = new File(tmpDir, "web-inf").getAbsoluteFile();
		    						}
		    						Configuration.extractWarToLocation(dir, warFile,
		    								new String[] { "wizards"
		    								}, null);
								} catch (Exception e) {
					                log.error("failed to extract war", e);
				    			}
			    			} else {
			    				retVal = false;
			    			}
				    	}
			    	}
			    }
			}  else {
				// Outside a war, the path is cut at the first occurrence of license, so
				// /opt/app/license.lic gives /opt/app/.
				int index = path.indexOf("license");
				if(index > -1) {
					path = path.substring(0, index);
						File f = new File(path);
						if(f.exists() && f.isDirectory()) {
							dir = f.getAbsoluteFile();
						}
				}
			}
			// Any route that ends without an existing dir removes the temp extraction and reports
			// false.
			if(dir == null || !dir.exists()) {
                if(tmpDir != null && tmpDir.exists()) {
                    try {
                        FileUtil.deleteFile(tmpDir);
                    } catch (Exception e) {
                        log.error("failed to remove temp dir " + tmpDir.getAbsolutePath());
                    }
                }
				retVal = false;
			}
		}
		return retVal;
	}

	/**
	 * Maps each mail account id to its MailAddress, using accounts in addressBook.xml whose
	 * classKey contains MailAccount, then replaces MailAccountToId and MailAccountFromId values in
	 * verifier tasks with those addresses. A missing address book is logged and leaves the map
	 * empty.
	 */
	private void updateAllMonitorsConfFiles(File target) throws TransformerFactoryConfigurationError {
    	// conf/general
        File adrsBookXml = new File(target, "conf/general/addressBook.xml");
    	Map<String, String> idsToMails = new HashMap<String, String>();
    	try {
			Document adrsBookDoc = XMLUtil.parseXML(new FileInputStream(adrsBookXml));
			Element adrsBookElem = adrsBookDoc.getDocumentElement();
			List accounts = XMLUtil.getElementsByTagName(adrsBookElem, "Account");
			if(accounts != null) {
				for (int i = 0; i < accounts.size(); i++) {
					Element account = (Element)accounts.get(i);
					String classKey = account.getAttribute("classKey");
					if(classKey != null && !classKey.isEmpty() && classKey.contains("MailAccount")) {
						String mailAdrs = account.getAttribute("MailAddress");
						String id = account.getAttribute("id");
						idsToMails.put(id, mailAdrs);
					}
				}
			}
		} catch (FileNotFoundException e2) {
			log.error("failed to load address book configuration", e2);
		}
    	
    	// conf/verifiers
    	File verifiersXmlsDir = new File(target, "conf/verifiers");
		// conf/verifiers is processed even with an empty map, which rewrites the files without
		// changing values. temp/verifiers is skipped when the map is empty.
		updatedVerifiersConfig(idsToMails, verifiersXmlsDir);
    	
    	// temp/verifiers
    	File verifiersTempConfDir = new File(target, "temp/verifiers");
    	File[] verifiersTempConf = verifiersTempConfDir.listFiles();
    	if (verifiersTempConf != null && idsToMails.size() > 0) {
        	for (File verifierTempConf: verifiersTempConf) {
        		File verifierTempConfDirs = new File(verifierTempConf, "conf");
        		if (verifierTempConfDirs != null && verifierTempConfDirs.exists()) {
        			updatedVerifiersConfig(idsToMails, verifierTempConfDirs);
        		}
        	}
        }
	}
    
    private void updateVerifiersIdsToPreventDuplicates() {
    	File target = new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile();
    	updateVerifiersIdsToPreventDuplicates(target);
    }
    
    /**
     * Makes task ids unique across verifiers by prefixing each xpoTask id with its verifier id,
     * then updates the references in the Listener task lists.
     */
    private void updateVerifiersIdsToPreventDuplicates(File target) {
    	List<File> verifiersXmls = new ArrayList<>();
        File confVerifiersXmlsDir = new File(target, "conf/verifiers");
        File[] confVerifiersXmls = confVerifiersXmlsDir.listFiles();
        // Without a conf/verifiers folder nothing is done, temp verifiers included.
        if(confVerifiersXmls == null) {
        	return;
        }
        verifiersXmls.addAll(Arrays.asList(confVerifiersXmls));
        
        File tempVerifiersXmlsDir = new File(target, "temp/verifiers");
        File[] tempVerifiersXmls = tempVerifiersXmlsDir.listFiles();
        if(tempVerifiersXmls == null) {
        	tempVerifiersXmls = new File[0];
        }
        for(File tempVerifierDir : tempVerifiersXmls) {
        	File confDir = new File(tempVerifierDir, "conf");
        	File[] files = confDir.listFiles();
        	if (files != null) {
	        	verifiersXmls.addAll(Arrays.asList(files));
	        }
        }

        for(File verifierXml : verifiersXmls) {
			Map<String, String> oldToNewIds = new HashMap<>();
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			try {
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
				Document verifiersDoc = docBuilder.parse(verifierXml.getAbsolutePath());
				Element xplg = XMLUtil.getZalmerioElement(verifiersDoc);
				Element verifierElem = XMLUtil.getElementByTagName(xplg, "Verifier");
				Element tasksElem = XMLUtil.getElementByTagName(verifierElem, "Tasks");
				String verifierId = verifierElem.getAttribute("id");
				// A file whose Verifier has no id is skipped without being written.
				if(StringUtil.isEmpty(verifierId)) {
					continue;
				}
				if(tasksElem != null) {
					List xpoTasks = XMLUtil.getElementsByTagName(tasksElem, "xpoTask");
					for(Object xpoTask : xpoTasks) {
						Element xpoTaskElem = (Element)xpoTask;
						String taskId = xpoTaskElem.getAttribute("id");
						// Example: verifier v1 with task mail gives v1@mail, and a Listener
						// FailTasks entry with taskId mail becomes v1@mail. Task ids not defined
						// in this verifier's Tasks keep their value.
						oldToNewIds.put(taskId, verifierId + "@" + taskId);
						xpoTaskElem.setAttribute("id", oldToNewIds.get(taskId));
					}
				}
				Element listenerElem = XMLUtil.getElementByTagName(verifierElem, "Listener");
				// continue skips the write below, so a verifier without a Listener keeps its
				// original ids on disk.
				if(listenerElem == null) {
					continue;
				}
				// Only these three list names are updated, and each must match the element name in
				// the files exactly, including the spelling SuccesTasks.
				String[] taskTypes = {"SuccesTasks", "FailTasks", "ClearingTasks"};
				for(String taskType : taskTypes) {
					Element typeTasksElem = XMLUtil.getElementByTagName(listenerElem, taskType);
					if(typeTasksElem != null) {
						List tasks = XMLUtil.getElementsByTagName(typeTasksElem, "Task");
						if(tasks != null) {
							for(Object task : tasks) {
								Element taskIdElem = (Element)task;
								String taskId = taskIdElem.getAttribute("taskId");
								if(oldToNewIds.get(taskId) != null) {
									taskIdElem.setAttribute("taskId", oldToNewIds.get(taskId));
								}
							}
						}
					}
				}
				try {
					writeXmlToFile(verifierXml, verifiersDoc);
				} catch (TransformerException e) {
					log.error("failed to update verifiers configuration ", e);
				}
			} catch (Exception e) {
				log.error("error in updating verifiers ", e);
			}
        }
	}

	private void updatedVerifiersConfig(Map<String, String> idsToMails, File verifiersXmlsDir)
			throws TransformerFactoryConfigurationError {
		try {
			File[] verifiersXmls = verifiersXmlsDir.listFiles();
			if (verifiersXmls != null) {
				for (File verifierXml: verifiersXmls) {

					//Get the DOM Builder Factory
					DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

					try {
						//Get the DOM Builder
						DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

						//Load and Parse the XML document
						//document contains the complete XML as a Tree.
						Document verifiersDoc = docBuilder.parse(verifierXml.getAbsolutePath());

						Element xplg = XMLUtil.getZalmerioElement(verifiersDoc);

						Element verifierElem = XMLUtil.getElementByTagName(xplg, "Verifier");

						Element tasksElem = XMLUtil.getElementByTagName(verifierElem, "Tasks");

						// Only verifiers that have a Tasks element are written back.
						if(tasksElem != null) {
							List xpoTasks = XMLUtil.getElementsByTagName(tasksElem, "xpoTask");
							for (int i = 0; i < xpoTasks.size(); i++) {
								Element xpoTaskElem = (Element)xpoTasks.get(i);
								String mailAccountToIdOrig = xpoTaskElem.getAttribute("MailAccountToId");
								if(mailAccountToIdOrig != null && !mailAccountToIdOrig.isEmpty()) {
									String mailValue = idsToMails.get(mailAccountToIdOrig);
									if(mailValue != null && !mailValue.isEmpty()) {
										xpoTaskElem.setAttribute("MailAccountToId", mailValue);
									}
								}
								String mailAccountFromIdOrig = xpoTaskElem.getAttribute("MailAccountFromId");
								if(mailAccountFromIdOrig != null && !mailAccountFromIdOrig.isEmpty()) {
									// The value systemAddress is left as it is. Other ids are
									// replaced only when the map holds a non-empty address for
									// them, so an account missing from the address book keeps its
									// id.
									if(!mailAccountFromIdOrig.equals("systemAddress")) {
										String mailFromValue = idsToMails.get(mailAccountFromIdOrig);
										if(mailFromValue != null && !mailFromValue.isEmpty()) {
											xpoTaskElem.setAttribute("MailAccountFromId", mailFromValue);
										}
									}
								}
							}
							try {
								writeXmlToFile(verifierXml, verifiersDoc);
							} catch (TransformerException e) {
								log.error("failed to update verifiers configuration", e);
							}
						}
					} catch (ParserConfigurationException e1) {
						log.error("failed to update verifiers configuration", e1);
					} catch (SAXException e1) {
						log.error("failed to update verifiers configuration", e1);
					}
					
				}
			}
		} catch (FileNotFoundException e1) {
			log.error("failed to update verifiers configuration", e1);
		} catch (IOException e) {
			log.error("failed to update verifiers configuration", e);
		}
	}

    private void deleteSystemsJsFilesFormConf(){
        // Deletes the conf copies of the system pattern wizard scripts and system app templates; a
        // failure on the first skips the second. deleteDataConsumerFilesFormConf below does the
        // same for the data consumer folders.
        File systemWizardsDir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/ext/scripts/patternWizard/system");
        File appTemplates = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/ui/apps/templates/system");
        try {
            if(systemWizardsDir.exists()) {
                FileUtil.deleteFile(systemWizardsDir);
            }
            if (appTemplates.exists()) {
            	FileUtil.deleteFile(appTemplates);
            }
        } catch (Exception e) {
            log.error("failed to remove systems wizards files " + systemWizardsDir.getAbsolutePath());
        }
    }
    private void deleteDataConsumerFilesFormConf(){
        File systemDataConsumerDir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/dataConsumers/system");
        File templatesDataConsumerDir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/dataConsumers/templates");
        try {
            if(systemDataConsumerDir.exists()) {
				FileUtil.deleteFile(systemDataConsumerDir);
            }
            if(templatesDataConsumerDir.exists()) {
				FileUtil.deleteFile(templatesDataConsumerDir);
            }
        } catch (Exception e) {
            log.error("failed to remove systems data consumer files " + systemDataConsumerDir.getAbsolutePath());
        }
    }

    private Properties readPropertiesFromResource(String fileName) {
        // Classpath-only lookup, because parentDir is null.
        return readPropertiesFromResource(null, fileName);
    }

    /**
     * Tries the file parentDir/fileName first, then a classpath resource with the bare fileName.
     * Returns null when neither opens, and an empty or partly filled Properties when loading fails
     * partway.
     */
    private Properties readPropertiesFromResource(String parentDir, String fileName) {
        InputStream in = null;
        if(parentDir != null) {
            try {
                in = new FileInputStream(new File(parentDir, fileName));
            } catch(Throwable e) {
                // ignore
            }
        }
        if(in == null) {
            in = Configuration.class.getClassLoader().getResourceAsStream(fileName);
        }
        Properties p = null;
        if(in != null) {
            p = new Properties();
            try {
                p.load(in);
            } catch (Exception e) {
                log.error("failed to load " + fileName, e);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        return p;
    }

    private Properties readPropertiesFromFile(File file) {
        // Returns null for a missing file and, after a read error, the Properties object created
        // before the failure.
        Properties p = null;
        if(file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                if (fis != null) {
                    p = new Properties();
                    p.load(fis);
                }
            } catch(Exception e) {
                log.error("failed to load info.properties from conf directory", e);
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        return p;
    }

    /**
     * Returns true when the shipped build is strictly greater than the stored one, or when nothing
     * is stored; null shipped properties mean no update. Example: shipped 9100 and stored 9060
     * give true, and equal builds give false. Non-numeric builds throw NumberFormatException to
     * the caller, and each comparison is also written to the audit log.
     */
    private boolean compareInfoProperties(Properties infoProp, Properties infoInConfProp) {
        if(infoProp == null) {
            return false;
        }

        if(infoInConfProp == null) {
            return true;
        }
        String buildStr = infoProp.getProperty("build", "0");
        String buildInConfStr = infoInConfProp.getProperty("build", "0");
        AuditManager.getInstance().writeSystem(10, null, "CHANGE", "data upgrade", "CONFIGURATION", "compare knowledge version number, build in conf: " + buildInConfStr + ", available version: " + buildStr);
        if(buildStr == null) {
            return false;
        }
        int build = Integer.parseInt(buildStr);
        if(buildInConfStr == null) {
            return true;
        }
        int buildInConf = Integer.parseInt(buildInConfStr);
        return build > buildInConf;
    }

	/**
	 * Empty, so the end-of-configuration hook does nothing.
	 */
	@Override
	public void upgradeEndConfiguration(Element zalmerioElem) {
	}
	
    
    /**
     * Overload that copies with overwrite on.
     */
    public void setZalmeRioRootPathToDirectory(String source, String target, String[] includes) {
    	setZalmeRioRootPathToDirectory(source, target, includes, true);
    }
    
	/**
	 * Each include is appended directly to both the source and target strings, so they must end
	 * with a separator; for example, source /inst/ with include conf/db copies /inst/conf/db into
	 * target/conf/db. The local dir here is the target folder, not the dir field. Nothing is
	 * copied when the target is not an existing folder, missing sources are skipped, and a failing
	 * include is logged without stopping the others.
	 */
	public void setZalmeRioRootPathToDirectory(String source, String target, String[] includes, boolean overwrite){
        if (log.isDebugEnabled()) {
            log.debug("Setting an external directory to - " + target);
        }
        try{
			File dir = new File(target);
			if (dir != null && dir.isDirectory()){
				File currentSourceDir = null;
				for (int i = 0; i < includes.length; i++){//go the list of keys and copy each of them
					currentSourceDir = new File(source + includes[i]);
					try{//now copy the files into the target directory
						if (currentSourceDir != null && currentSourceDir.exists()){
							File targetTmpDir = new File(dir, includes[i]);
							if (currentSourceDir.isFile()){
								// For a single file such as conf/general/indexing.xml, the
								// destination becomes target/conf/general, created first, so
								// copyDir always receives a folder.
								targetTmpDir = targetTmpDir.getParentFile() == null ? dir : targetTmpDir.getParentFile();
								targetTmpDir.mkdirs();
							}
							FileUtil.copyDir(currentSourceDir, targetTmpDir, true, false, null, null, null, overwrite, false);
						}
					}catch (Exception e){
	    	    		log.error("Unable to copy directory - " + includes[i], e);
	    	    	}
				}
			}
		}catch (Exception e){
    		log.error("Failed to save an external configuration directory current - " + source + ", target - " + target, e);
    	}
			
    }
}
