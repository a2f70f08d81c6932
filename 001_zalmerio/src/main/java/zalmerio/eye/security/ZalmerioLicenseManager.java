/*
 * Loads, verifies and rewrites the product license file license.lic, and tracks demo and
 * usage-limited licenses. One shared instance wraps an inner LicenseManager subclass. That
 * subclass reads the file and checks its signature against a built-in public key, or an
 * alternative key taken from license.prop. For demo licenses it also overlays expiry and
 * registration state from a serialized license.obj. The property getters and validate() all go
 * through it. New licenses are written over the file, and the previous copy is restored from a
 * .bak when the new one fails the signature check. Limited licenses also persist a keep-alive time
 * and a usage-info object through a write-to-.tmp-then-rename scheme, guarded by a .lck file lock
 * when running in a cluster.
 */
package zalmerio.eye.security;

import com.websina.license.License;
import com.websina.license.LicenseManager;
import com.websina.license.LicenseNotFoundException;
import com.websina.license.SignatureUtil;
import com.websina.util.ByteHex;
import com.websina.util.DateParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.managment.ApplicationComponentsManager;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.security.datalimitation.ZalmeRioLicenseDataLimitationInfo;
import zalmerio.eye.security.serverkey.ZalmeRioLicenseServerKeyInfo;
import zalmerio.eye.security.timestamps.ZalmeRioLicenseTimestampsInfo;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.crypto.CryptoUtil;
import zalmerio.logic.ConfigMgr;

public final class ZalmerioLicenseManager {
	
	/**
	 * Directory under the root path holding license.lic, the demo state file license.obj and
	 * info.obj; it ends with a slash so file names are appended directly.
	 */
	String ZALMERIO_LICENS_DIR = null; 
	
	public static final String DEMO_DAYS_PROPERTY = "DemoDays";
	public static final String LICENSE_VERSION_PROPERTY = "Version";
	public static final String LICENSE_UPDATE_PROPERTY =  "Update";
	public static final String LICENSE_MAX_LOGS_PROPERTY = "MaxLogs";
	public static final String LICENSE_MAX_DS_PROPERTY = "MaxDataSources";
	public static final String LICENSE_MAX_TRANSACTIONS_PROPERTY = "MaxTransactions";
	public static final String LICENSE_PERMANENT_PROPERTY = "Permanent";
	public static final String LICENSE_FEATURE_PROPERTY =  "Feature";
	public static final String LICENSEE_PROPERTY = "Licensee";
	public static final String LICENSOR_PROPERTY = "Licensor";
	public static final String SIGNATURE_PROPERTY = "Signature";
	public static final String EXPIRES_PROPERTY =  "Expiration";
	public static final String LICENSE_COMPONENTS_PROPERTY = "Components";
	public static final String TRANSACTION_EXPO_VERSION_PROPERTY = "TransactionExpoVersion";
	
	public static final String LICENSE_DATA_VOLUME_PROPERTY = "DataVolume";
	public static final String LICENSE_DATA_TIME_FRAME_PROPERTY = "DataTimeFrame";
	public static final String LICENSE_DATA_IGNORE_TIMES_PROPERTY = "DataIgnoreTimes";
	public static final String LICENSE_DATA_IGNORE_POLICY_PROPERTY = "DataIgnorePolicy";
	public static final String LICENSE_CREATED_TIME_PROPERTY = "CreatedTime";
	public static final String LICENSE_SERVER_KEY_PROPERTY = "ServerKey";
	
	public static final String LICENSE_RETENTION_PROPERTY = "DataRetention";
	
	protected static final String LINE_SEP = System.getProperty( "line.separator" );
	
	/**
	 * Canonical line order used by saveNewLicense(Map): keys listed here come first, in this
	 * order, and any other keys follow.
	 */
	protected final static String licenseParamsOrder[] = new String[] { LICENSOR_PROPERTY, LICENSEE_PROPERTY,
		   LICENSE_FEATURE_PROPERTY, LICENSE_VERSION_PROPERTY, LICENSE_COMPONENTS_PROPERTY,
		   TRANSACTION_EXPO_VERSION_PROPERTY, LICENSE_UPDATE_PROPERTY, LICENSE_PERMANENT_PROPERTY, LICENSE_MAX_LOGS_PROPERTY,
		   LICENSE_MAX_DS_PROPERTY, LICENSE_MAX_TRANSACTIONS_PROPERTY,
		   
		   LICENSE_DATA_VOLUME_PROPERTY, LICENSE_DATA_TIME_FRAME_PROPERTY,
		   LICENSE_DATA_IGNORE_TIMES_PROPERTY, LICENSE_DATA_IGNORE_POLICY_PROPERTY, LICENSE_RETENTION_PROPERTY,
		   LICENSE_CREATED_TIME_PROPERTY, LICENSE_SERVER_KEY_PROPERTY,
		   
		   EXPIRES_PROPERTY, SIGNATURE_PROPERTY};
	
	Logger log = Logger.getLogger(Configuration.class);
	
	private ZalmerioLicenseManagerImpl manager = null;
	
	/**
	 * Built eagerly when the class loads, so the constructor's file checks run once at that point;
	 * getInstance only returns this object.
	 */
	private static ZalmerioLicenseManager current = new ZalmerioLicenseManager();
	
	private String LICENSE_FILE_NAME = "license.lic";
	
	/**
	 * Last-modified time of the license file as last seen or written by this object; -1 until one
	 * is recorded, so any existing file counts as updated.
	 */
	private long licenseFileTimestamp = -1;
	
	private String LIMITED_LICENSE_KEEP_ALIVE_FILE_PATH = null;
	private String LIMITED_LICENSE_INFO_FILE_PATH = null;
	
	/**
	 * Total milliseconds createLockFile keeps retrying (default 3000) and the pause between
	 * attempts (default 500), both read from configuration when the instance is built.
	 */
	private final long LIMITED_LICENSE_FILES_LOCK_RETRY_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("limitedLicenseFilesLockRetryInterval", 3000);
	private final long LIMITED_LICENSE_FILES_LOCK_RETRY_SLEEP_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("limitedLicenseFilesLockRetrySleepInterval", 500);
	
	/**
	 * True only when the file exists and is newer than the stored time. Passing false peeks
	 * without consuming the change, so a later call with true still reports it once. Example:
	 * stored 1000, file 2000 gives true; with doUpdate the stored value becomes 2000 and the next
	 * call returns false.
	 */
	public boolean licenseWasUpdated(boolean doUpdate){
		File f = new File(ZALMERIO_LICENS_DIR + LICENSE_FILE_NAME);
		long currentTimestamp;
		
		if (f.exists()) {
			currentTimestamp = f.lastModified();
			if (currentTimestamp > licenseFileTimestamp) {
				
				if (doUpdate) {
					licenseFileTimestamp = currentTimestamp;
				}
				
				return true;
			}
		}
		return false;
	}
	
	public static synchronized  ZalmerioLicenseManager getInstance(){
		return current;
	}
	
	public ZalmerioLicenseManager(){
		try{            
            ZALMERIO_LICENS_DIR = Configuration.ZALMERIO_ROOT_PATH + "license/";
            {
            	// The license directory is created only when the root path exists, so a missing
            	// root is not built as a side effect.
            	File lic = new File(ZALMERIO_LICENS_DIR);
            	if(new File(Configuration.ZALMERIO_ROOT_PATH).exists() && ! lic.exists()){
            		lic.mkdirs();
            	}
            }
		
            
            try {
    			Configuration.class.getClassLoader().getResource(LICENSE_FILE_NAME);
    		} catch (Throwable e) {}
            
            File f = new File(ZALMERIO_LICENS_DIR + LICENSE_FILE_NAME);
            ZalmerioLicenseManagerImpl manager = new ZalmerioLicenseManagerImpl(f);
            
            // When skin licensing is on (both properties default to true) and the default license
            // is a demo, a license file under license/<skin>/ replaces it if present; a failure
            // here is logged and the default manager is kept.
            if (   Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("skin.enabled", true)
            	&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("skin.license.enabled", true)
            ) {
            	String skin = Configuration.ZALMERIO_SKIN;
            
            	try {
		            if (
		            		manager.isDemo() &&
		            		skin != null && !skin.isEmpty()
		            ) {
		            	File licenseForSkin = new File(ZALMERIO_LICENS_DIR + skin + "/" + LICENSE_FILE_NAME);
		            	if (licenseForSkin.exists()) {
		            		f = licenseForSkin;
		            		manager = new ZalmerioLicenseManagerImpl(f);
		            	}
		            }
            	} catch (Exception e) {
            		log.error("Failed to create License Manager with skin = " + skin, e);
            	}
            }
            
            // The timestamp comes from the file actually chosen, skin-specific or default.
            if (f.exists()) {
            	licenseFileTimestamp = f.lastModified();
            }
            // Limited-license state lives in two files: a keep-alive under conf/general and
            // info.obj in the license directory.
            LIMITED_LICENSE_KEEP_ALIVE_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/lika";
            LIMITED_LICENSE_INFO_FILE_PATH = ZALMERIO_LICENS_DIR + "info.obj";
            
        	this.manager = manager; 
		}catch(Exception e){
			log.error("Failed to create License Manager", e);
		}
	}
	
	/**
	 * For demo licenses the inner manager counts from the demo file's date and subtracts 15 days
	 * while the demo is unregistered.
	 */
	public int getDaysLeft(){
		return manager.daysLeft();
	}
	
	/**
	 * Only the exact lowercase string "true" counts; missing, blank or other values such as "TRUE"
	 * give false.
	 */
	public boolean isPermanentLicense(){
		return getPropertyString(LICENSE_PERMANENT_PROPERTY, "false").equals("true");
	}
	
	public String getFeatureString(){
		return getPropertyString(LICENSE_FEATURE_PROPERTY);
	}
	public String getComponentsString(){
		return getPropertyString(LICENSE_COMPONENTS_PROPERTY);
	}
	
	public String getVersion(){
		return getPropertyString(LICENSE_VERSION_PROPERTY);
	}
	
	public boolean isUpdateVersion(){
		return getPropertyString(LICENSE_UPDATE_PROPERTY, "false").equals("true");
	}
	
	/**
	 * A missing or blank value yields -1; a non-numeric value throws NumberFormatException from
	 * parseInt.
	 */
	public int getMaxLogs(){
		return Integer.parseInt(getPropertyString(LICENSE_MAX_LOGS_PROPERTY, "-1"));
	}
	
	public int getMaxDataSources(){
		return Integer.parseInt(getPropertyString(LICENSE_MAX_DS_PROPERTY, "-1"));
	}
	
	public String getDataRetention(){
		return getPropertyString(LICENSE_RETENTION_PROPERTY);
	}
	
	public String getLicensee(){
		return getPropertyString(LICENSEE_PROPERTY);
	}
	
	public String getLicensor(){
		return getPropertyString(LICENSOR_PROPERTY);
	}
	
	public String getDataVolume(){
		return getPropertyString(LICENSE_DATA_VOLUME_PROPERTY);
	}
	
	public String getDataTimeFrame(){
		return getPropertyString(LICENSE_DATA_TIME_FRAME_PROPERTY);
	}
	
	/**
	 * Same parsing rule as getMaxLogs: -1 when absent, NumberFormatException when not numeric.
	 */
	public int getDataIgnoreTimes(){
		return Integer.parseInt(getPropertyString(LICENSE_DATA_IGNORE_TIMES_PROPERTY, "-1"));
	}
	
	public String getDataIgnorePolicy(){
		return getPropertyString(LICENSE_DATA_IGNORE_POLICY_PROPERTY);
	}
	
	/**
	 * The string comes from the demo file for demo licenses and from the CreatedTime feature
	 * otherwise. It is read as "yyyy-MM-dd HH:mm:ss" wall time in GMT and returned as epoch
	 * milliseconds. A null, empty or unparsable value returns -1, and a parse failure is logged.
	 */
	public long getCreatedTime(){
		String createdTimeStr = manager.getCreatedTime();
		
		long createdTime = -1;
		
		if (
			   createdTimeStr != null
			&& createdTimeStr.length() > 0
		) {
			SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			simpledateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				createdTime = simpledateformat.parse(createdTimeStr).getTime();
			} catch (ParseException e) {
				log.error("Failed to parse license created time " + createdTimeStr, e);
			}
		}
		return createdTime;
	}

	public String getServerKey(){
		return getPropertyString(LICENSE_SERVER_KEY_PROPERTY);
	}
	
	public boolean isDemo(){
		return manager.isDemo();
	}
	
	/**
	 * Returns null when no license has been loaded.
	 */
	public String getPropertyString(String key){
		return manager.getFeature(key);
	}
	
	/**
	 * Whitespace-only values count as missing, so "  " returns the default.
	 */
	public String getPropertyString(String key, String defaultValue){
		String result = getPropertyString(key);
		if (result == null || result.trim().length() == 0) {
			result = defaultValue;
		}
		
		return result;
	}
	
	/**
	 * Reads the full license as non-blank lines, replaces the third-from-last one and saves
	 * through the validating save path. With five lines, index 2 is replaced. Fewer than three
	 * lines gives a negative index and an ArrayIndexOutOfBoundsException.
	 */
	public void setFeatureString(String featureStr){
		String[] arr = getFullLicense();
		arr[arr.length-3] = featureStr;
		
		saveNewLicense(arr);
	}
	
	public String getPropertFromFeature(String key, String defaultValue){
		return getPropertyFromFeature(getFeatureString(), key, defaultValue);
	}
	
	/**
	 * Looks for a "[key:value]" pair. Example: for feature "[A:1][B:2]" and key "B", "[B:" is
	 * found at 5, so the value starts at 5+1+2=8 and ends at the "]" at 9, giving "2". When the
	 * marker is absent the default is returned.
	 */
	public static String getPropertyFromFeature(String feature, String key, String defaultValue){
		String result = defaultValue;
		int index = feature.indexOf("[" + key +":");
		if(index >= 0){
			result = feature.substring(index + key.length() + 2, feature.indexOf("]", index));
		}
		return result;
	}
	
	/**
	 * Reloads the license from disk on every call, so file edits take effect here. A valid
	 * signature is required; after that a permanent license passes, and any other license needs
	 * daysLeft of zero or more. Any exception yields false. Synchronized so two validate calls do
	 * not interleave reload and check.
	 */
	public synchronized boolean validate(){
		boolean valid = false;
		
		try {
			manager.resetLicense();
			
			valid = manager.isValid();
			
			if (valid) {
				if(isPermanentLicense()) {
					valid = true;
				} else {
					valid = (manager.daysLeft() >= 0);
				}
			}
		} catch(Exception e) {
			log.error("License Validation failed ", e);
			valid = false;
		}
		
		return valid;
	}
	
	public String getLicenseString(){
		return manager.getFeature("Signature");
	}
	public String getLicenseExpiration(){
		return manager.getFeature("Expiration");
	}
	
	/**
	 * Reads license.lic as a class-loader resource rather than from the license directory, and
	 * drops blank lines. On any error the stack trace is printed and the lines read so far are
	 * returned.
	 */
	public String[] getFullLicense(){
		LinkedList lines = new LinkedList();
		

    	try{
    		InputStream is = ZalmerioLicenseManager.class.getClassLoader().getResourceAsStream(LICENSE_FILE_NAME);
    		BufferedReader bin = new BufferedReader(new InputStreamReader(is));
    		String str = bin.readLine();
    		while(str != null){
    			if(str.trim().equals("")){
    				str = bin.readLine();
    				continue;
    			}
    			lines.add(str);
    			str = bin.readLine();
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	String[] array = new String[lines.size()];
    	lines.toArray(array);
    	
    	return array;
	}

	
	protected void copyFile(File f,String str) throws Exception{
		
	}
	
	public boolean saveNewLicense(String lic){
	
		
		// TransactionExpo state is captured before the file changes and compared after a
		// successful save.
		boolean txExpoValidBefore = SiteManagment.getInstance().getZalmerioManagment().isTransactionExpoValidAndComponentExists();

		boolean result = false;
		File f = new File(ZALMERIO_LICENS_DIR + LICENSE_FILE_NAME);
		File bak = new File(ZALMERIO_LICENS_DIR + LICENSE_FILE_NAME + ".bak");
		try{
			
			// The current file is backed up to license.lic.bak first; with no current file there
			// is nothing to restore, so bak is set to null.
			if (f.exists()){
				FileUtil.copy(f,bak, true);
			}else{
				bak = null;
			}
			File nl = new File(ZALMERIO_LICENS_DIR + LICENSE_FILE_NAME);
			PrintWriter writer = new PrintWriter(new FileOutputStream(nl));
			
			log.debug("Saving license:");
			
			writer.println(lic);
			writer.flush();
			writer.close();
    		
    		// Reload so the signature check below sees the new content.
    		manager.resetLicense();
    		
    		// With a backup, an invalid new license is replaced by the backup and reloaded, and
    		// the .bak is deleted either way. Without a backup, an invalid new file is deleted, so
    		// no license that fails the check is left behind.
    		if (bak != null){
    			if(! manager.isValid()){
    				FileUtil.copy(bak, f, true);
    				manager.resetLicense();
    			}else{
    				result = true;
    				licenseFileTimestamp = nl.lastModified();
    			}
    			bak.delete();
    		}else{
    			if(! manager.isValid()){
    				f.delete();
    			}else{
    				result = true;
    				licenseFileTimestamp = nl.lastModified();
    			}
    		}
    		
    		// The configuration manager is re-initialised only when TransactionExpo goes from not
    		// valid to valid.
    		if (result) {
    			boolean txExpoValidAfter = SiteManagment.getInstance().getZalmerioManagment().isTransactionExpoValidAndComponentExists();
    			if (! txExpoValidBefore && txExpoValidAfter) {
    				ConfigMgr.getInstance().init();
    			}
    		}
    		
    		log.debug("Saving license completed.");
		}catch(Exception e){
			log.error("Failed to save new license", e);
		}
		return result;
	}
	
	
	/**
	 * Builds "key=value" lines. First a "key=" placeholder is added for each canonical key
	 * present, in licenseParamsOrder order; then each map entry fills its placeholder or is
	 * appended. Example: Licensee=X, Foo=1, Licensor=Y gives Licensor=Y, Licensee=X, Foo=1. Keys
	 * and values are trimmed. A null value is skipped, so a canonical key mapped to null keeps its
	 * empty "Key=" line.
	 */
	public boolean saveNewLicense(Map map){
	
		boolean result = false;
		
		
		ArrayList list = new ArrayList();
		
		
		ApplicationComponentsManager compManager = new ApplicationComponentsManager();
		
		compManager.isComponentExists("TransactionExpo");
		
		//First add keys in right order
		for (int i=0; i < licenseParamsOrder.length; i++){
			if (map.containsKey(licenseParamsOrder[i])) {
				list.add(licenseParamsOrder[i]+ "=");
			}
		}
		
		Iterator iter = map.keySet().iterator();
		
		while(iter.hasNext()){
			StringBuffer buffer = new StringBuffer();
			String key = iter.next().toString().trim();
			String val = (String)map.get(key);
			if (val == null) {
				continue;
			}
			val = val.trim();
			key = key + "=";
			
			buffer.append(key);
			buffer.append(val);
			
			int index = list.indexOf(key);
			
			if(index >=0){
				list.set(index, buffer.toString());
			}else{
				list.add(buffer.toString());
			}
		}
		
		result = saveNewLicense((String[])list.toArray(new String[list.size()]));
		
		return result;
	}
	
	/**
	 * Each line, including the last, is followed by the platform line separator.
	 */
	public boolean saveNewLicense(String[] lic){
		
		StringBuffer buffer = new StringBuffer();
		for(int i=0;i<lic.length;i++){
			buffer.append(lic[i]);
			buffer.append(LINE_SEP);
		}
		return saveNewLicense(buffer.toString());
	}
	
	/**
	 * Joins the map as "key=value" pairs separated by "&", written as they are with no encoding.
	 * These go in the request body to the URL in property licenseDemo.register. The whole reply is
	 * read with line breaks removed and parsed as XML, and a parse failure is only logged.
	 * Connection and I/O errors are logged and rethrown, so the demo file is marked registered
	 * only after the request succeeded.
	 */
	public String registerDemoLicense(Map map) throws Exception{
    	String xml = "";
		String urlStr = Configuration.getInstance().getPropertiesManager().getProperty("licenseDemo.register", "http://registration.example/productRegisterAction.jsp");
		OutputStreamWriter wr = null;
		BufferedReader reader = null;
		StringBuffer url = new StringBuffer();
		
		{
			URL u = new URL(urlStr);
			try {
		        URLConnection con = u.openConnection();
		        
		        StringBuffer data = new StringBuffer();
		        
		        Iterator iterator = map.entrySet().iterator();
		        
		        while(iterator.hasNext()){
		        	Map.Entry entry = (Map.Entry)iterator.next();
		        	
		        	if(data.length() > 0){
		        		data.append("&");
		        	}
		        	
		        	data.append(entry.getKey()).append("=").append(entry.getValue());
		        }
		            
		        if(data != null){
		        	// doOutput must be set before getOutputStream, or the connection refuses to
		        	// send a body.
		        	con.setDoOutput(true);
		            wr = new OutputStreamWriter(con.getOutputStream());
		            wr.write(data.toString());
		            wr.flush();
		        }
		        
		        InputStream is = null;
	            is = con.getInputStream();
	            
	            reader = new BufferedReader(new InputStreamReader(is));
	            
	            String s;
	            StringBuffer buffer = new StringBuffer();
	            
	            while((s = reader.readLine()) != null){
	            	buffer.append(s);
	            }
	            
	            xml = buffer.toString();
			}catch(Exception e){
				log.error("Failed to register url " + urlStr + " with data " + map, e);
				throw e;
			}finally{
				if(wr != null) {
					wr.close();
				}
				if(reader != null){
					reader.close();
				}
			}
		}
		
		if(xml != null){
			xml = xml.trim();
		}
		if(xml != null && xml.length() > 0){
	    	try{
	    		XMLUtil.parseString(xml);
	    	}catch(Exception e){
	    		log.error("Failed to parse xml " + xml, e);
	    	}
		}
		
		// Marks the local demo file registered; nothing happens when no demo file was loaded.
		manager.registerDemoFile();
		
		return "";
	}
	
	public void registerDemoLicense() throws Exception {
		manager.registerDemoFile();
	}
	
	/**
	 * The inner isRegistered treats a missing demo file as registered, so the demo check here
	 * keeps non-demo licenses from reporting true.
	 */
	public boolean isRegistered(){
		return (isDemo() && manager.isRegistered());
	}
	
	/**
	 * A license counts as limited when it names a server key or a data volume.
	 */
	public boolean isLimitedLicense() {
		return (
				(
				       getServerKey() != null 
				    && getServerKey().length() > 0
				) ||
				(
				       getDataVolume() != null
				    && getDataVolume().length() > 0
				)
			);
	}
	
	/**
	 * Each file counts as present in either its main or its .tmp form, since saves go through
	 * .tmp.
	 */
	public boolean isLimitedLicenseFilesExist() {
		return (
				   isLimitedLicenseInfoFileExists()
				&& isLimitedLicenseKeepAliveFileExists()
				);
	}
	
	private boolean isLimitedLicenseInfoFileExists() {
		return (
				(
						new File(LIMITED_LICENSE_INFO_FILE_PATH).exists()
					||	new File(LIMITED_LICENSE_INFO_FILE_PATH + ".tmp").exists()
				));
	}
	
	private boolean isLimitedLicenseKeepAliveFileExists() {
		return (
				(
						new File(LIMITED_LICENSE_KEEP_ALIVE_FILE_PATH).exists()
					||	new File(LIMITED_LICENSE_KEEP_ALIVE_FILE_PATH + ".tmp").exists()
				));
	}
	
	/**
	 * Does nothing for non-limited licenses.
	 */
	public void deleteLimitedLicenseFiles() throws Exception {
		if (isLimitedLicense()) {
			deleteLimitedKeepAliveFile();
			deleteLimitedLicenseInfoFile();
		}
	}
	
	private void deleteLimitedKeepAliveFile() throws Exception {
		deleteLimitedLicenseFile(LIMITED_LICENSE_KEEP_ALIVE_FILE_PATH);
	}
	
	private void deleteLimitedLicenseInfoFile() throws Exception {
		deleteLimitedLicenseFile(LIMITED_LICENSE_INFO_FILE_PATH);
	}
	
	/**
	 * In a cluster the .lck lock is taken first, and the delete is skipped silently if it cannot
	 * be obtained. Both the .tmp and main forms are removed, and in finally the lock is released
	 * and its file deleted.
	 */
	private synchronized void deleteLimitedLicenseFile(String path) throws Exception {
		String lockFile = path + ".lck";
		
		ZalmerioFileLock zalmerioFileLock = null;
		
		if (Configuration.getInstance().isCluster()) {
			zalmerioFileLock = createLockFile(path);
			if (zalmerioFileLock == null) {
				return;
			}
		}
		
		try {
			File tmp = new File(path + ".tmp");
			File f = new File(path);
			
			if (tmp.exists()) {
				FileUtil.deleteFile(tmp);
			}
			
			if (f.exists()) {
				FileUtil.deleteFile(f);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (zalmerioFileLock != null) {
				zalmerioFileLock.releaseFileLock();
				
				File f = new File(lockFile);
				FileUtil.deleteFile(f);
			}
		}
	}
	
	/**
	 * Synchronized so one thread at a time writes keep-alive and info as a pair; non-limited
	 * licenses write nothing.
	 */
	public synchronized void saveLimitedLicenseFiles() throws Exception {
		if (isLimitedLicense()) {
			saveLimitedLicenseKeepAliveFile();
			saveLimitedLicenseInfoFile();
		}
	}
	
	/**
	 * Written only while the license is valid and this node is the master; other nodes write no
	 * keep-alive.
	 */
	private void saveLimitedLicenseKeepAliveFile() throws Exception {
		
		if (
				   SiteManagment.getInstance().getZalmerioManagment().isLicenseValid()
				&& Configuration.getInstance().isMaster()
		) {
			String lockFile = LIMITED_LICENSE_KEEP_ALIVE_FILE_PATH + ".lck";
			
			ZalmerioFileLock zalmerioFileLock = null;
			
			if (Configuration.getInstance().isCluster()) {
				zalmerioFileLock = createLockFile(LIMITED_LICENSE_KEEP_ALIVE_FILE_PATH);
				if (zalmerioFileLock == null) {
					return;
				}
			}
			
			try {
				LimitedLicenseKeepAlive ka = new LimitedLicenseKeepAlive();
				ka.timestamp = System.currentTimeMillis();
				
				saveLimitedLicenseFile(LIMITED_LICENSE_KEEP_ALIVE_FILE_PATH, ka);
			} catch (Exception e) {
				throw e;
			} finally {
				if (zalmerioFileLock != null) {
					zalmerioFileLock.releaseFileLock();
					
					File f = new File(lockFile);
					FileUtil.deleteFile(f);
				}
			}
		}
	}
	
	/**
	 * Rebuilds the whole info object from in-memory state merged with what is on disk, then writes
	 * it. It runs only while the license is valid, and in a cluster the lock must be held or
	 * nothing is written.
	 */
	private void saveLimitedLicenseInfoFile() throws Exception {
		
		if (SiteManagment.getInstance().getZalmerioManagment().isLicenseValid()) {
			String lockFile = LIMITED_LICENSE_INFO_FILE_PATH + ".lck";
			
			ZalmerioFileLock zalmerioFileLock = null;
			
			if (Configuration.getInstance().isCluster()) {
				zalmerioFileLock = createLockFile(LIMITED_LICENSE_INFO_FILE_PATH);
				if (zalmerioFileLock == null) {
					return;
				}
			}
			
			try {
				LimitedLicenseInfo info = new LimitedLicenseInfo();
				info.timestamp = System.currentTimeMillis();
				
				info.licenseCreatedTime = getCreatedTime();
				
				ZalmerioManagment xman = SiteManagment.getInstance().getZalmerioManagment();
				
				boolean isCluster = Configuration.getInstance().isCluster();
				boolean isMaster = Configuration.getInstance().isMaster();
				
				//Timestamps
				
				ZalmeRioLicenseTimestampsInfo timestampsInfo = null;
				
				// Non-master cluster nodes keep the timestamps already on disk; the read passes
				// false because this method already holds the file lock.
				if (
					   isCluster
					&& !isMaster
				) {
					
					timestampsInfo = getSavedTimestampsInfo(false);
					
				} else {
					
					timestampsInfo = xman.getTimestampsInfo();
				}
				
				if (timestampsInfo != null) {
					info.timestampsInfo = new ZalmeRioLicenseTimestampsInfo(timestampsInfo);
				}
				
				//Data Limitation
				
				if (xman.getCurrentDataSlotStartTime() != -1) {
					
					ZalmeRioLicenseDataLimitationInfo savedDataLimitationInfo = xman.getSavedDataLimitationInfo();
					
					ZalmeRioLicenseDataLimitationInfo currentDataLimitationInfo = xman.getDataLimitationInfo();
					
					
					// In a cluster, or when the saved slot is no longer current, the saved state
					// is refreshed. A finished saved slot is first moved to the previous list,
					// then the saved info is reloaded, and the in-memory counters are reset if
					// their slot has also ended.
					if (
							   isCluster
							|| !savedDataLimitationInfo.isCurrentDataSlot()
					) {
						
						if (!savedDataLimitationInfo.isCurrentDataSlot()) {
							xman.addPreviousDataLimitationInfo();
						}
						
						//reload data limitation info
						
						xman.reloadSavedDataLimitationInfo(false, false);
						if (!currentDataLimitationInfo.isCurrentDataSlot()) {
							xman.resetDataLimitationInfo(false);
						}
					}
					
					//Data Limitation
					
					savedDataLimitationInfo = xman.getSavedDataLimitationInfo();
					currentDataLimitationInfo = xman.getDataLimitationInfo();
					
					// Adds this process's index size for the slot to the saved total. The exceeded
					// flag is set, and one violation counted, only on its first transition. The
					// in-memory counters are then zeroed so the next save does not add the same
					// amount again. Example: saved 40 plus in-memory 10 gives saved 50 and
					// in-memory 0.
					if (currentDataLimitationInfo.isCurrentDataSlot()) {
						
						savedDataLimitationInfo.increaseCurrentDataSlotIndexSize(currentDataLimitationInfo.getCurrentDataSlotIndexSize());
						
						//Update Data Slot Exceeded
						if (	
							   !savedDataLimitationInfo.isCurrentDataSlotExceeded()
							&& currentDataLimitationInfo.isCurrentDataSlotExceeded()
						) {
							
							savedDataLimitationInfo.setCurrentDataSlotExceeded(true);
							savedDataLimitationInfo.incrementSlotViolations(1);
						}
						
						currentDataLimitationInfo.resetCurrentDataSlotIndexSize();
						currentDataLimitationInfo.resetSlotViolations();
					}
					
					info.dataLimitationInfo = new ZalmeRioLicenseDataLimitationInfo(savedDataLimitationInfo);
					
					info.previousDataLimitationInfos = xman.getPreviousDataLimitationInfos();
				}
				
				//Server Key
				
				ZalmeRioLicenseServerKeyInfo serverKeyInfo = xman.getServerKeyInfo();
				
				// Starts from the per-machine map already on disk, read without taking the lock
				// again, so other machines' entries are kept.
				HashMap<String, ZalmeRioLicenseServerKeyInfo> serverKeysInfos = getSavedServerKeyInfos(false);
				if (serverKeysInfos != null) {
					info.serverKeysInfos = serverKeysInfos;
				}
				
				serverKeyInfo = xman.getServerKeyInfo();
				// On this freshly built info, serverKeyInfo is still null, so any non-null
				// in-memory key info is stored under this machine's name uid, replacing its
				// previous entry.
				if (
					   serverKeyInfo != null
					&& (
							   info.serverKeyInfo == null
							|| !serverKeyInfo.isValid()
					   )
				) {
					info.addServerKeyInfo(new ZalmeRioLicenseServerKeyInfo(serverKeyInfo));
				}
				
				saveLimitedLicenseFile(LIMITED_LICENSE_INFO_FILE_PATH, info);
			} catch (Exception e) {
				throw e;
			} finally {
				if (zalmerioFileLock != null) {
					zalmerioFileLock.releaseFileLock();
					
					File f = new File(lockFile);
					FileUtil.deleteFile(f);
				}
			}
		}
	}
	
	/**
	 * Serializes to path.tmp, then renames it onto path. A .tmp left by an earlier write is first
	 * promoted to the main file, and if that rename fails nothing is written. On a serialization
	 * error the partial .tmp is deleted and the error rethrown. Loads prefer .tmp, so a completed
	 * write whose final rename did not happen is still read.
	 */
	private void saveLimitedLicenseFile(String path, Serializable obj) throws Exception {
		
		File tmp = new File(path + ".tmp");
		File f = new File(path);
		
		if (tmp.exists()) {
			boolean renamed = FileUtil.rename(tmp, f, true);
			if (!renamed) {
				return;
			}
		}
		
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		
		try {
			fos = new FileOutputStream(tmp);
			out = new ObjectOutputStream(fos);
			
			out.writeObject(obj);
			
		} catch (Exception e) {
			FileUtil.deleteFile(tmp);
			
			throw e;
		} finally {
			// Closing the object stream also closes the file stream beneath it, so only one is
			// closed.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {}
			} else if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {}
			}
		}
		
		if (tmp.exists()) {
			FileUtil.rename(tmp, f, true);
		}
	}
	
	/**
	 * Returns -1 when the file is missing, the lock cannot be had, or reading fails; a read
	 * failure is logged.
	 */
	public long getSavedKeepAliveTimestamp() {
		long timestamp = -1;
		
		try {
			LimitedLicenseKeepAlive ka = loadLimitedKeepAliveFile();
			if (ka != null) {
				timestamp = ka.timestamp;
			}
		} catch (Exception e) {
			log.error("Failed to get saved keep alive timestamp", e);
		}
		
		return timestamp;
	}
	
	/**
	 * Same lock pattern as the save: in a cluster, a lock that cannot be taken returns null
	 * instead of reading.
	 */
	private synchronized LimitedLicenseKeepAlive loadLimitedKeepAliveFile() throws Exception {
		String lockFile = LIMITED_LICENSE_KEEP_ALIVE_FILE_PATH + ".lck";
		
		ZalmerioFileLock zalmerioFileLock = null;
		
		if (Configuration.getInstance().isCluster()) {
			zalmerioFileLock = createLockFile(LIMITED_LICENSE_KEEP_ALIVE_FILE_PATH);
			if (zalmerioFileLock == null) {
				return null;
			}
		}
		
		try {
			return (LimitedLicenseKeepAlive)loadLimitedLicenseFile(LIMITED_LICENSE_KEEP_ALIVE_FILE_PATH);
		} finally {
			if (zalmerioFileLock != null) {
				zalmerioFileLock.releaseFileLock();
				
				File f = new File(lockFile);
				FileUtil.deleteFile(f);
			}
		}
	}
	
	/**
	 * Returns the info's write time only when it carries data limitation info; otherwise -1.
	 */
	public long getSavedInfoTimestamp() {
		long infoTimestamp = -1;
		
		try {
			LimitedLicenseInfo info = loadLimitedLicenseInfoFile();
			
			if (
					   info != null
					&& info.dataLimitationInfo != null
			) {
				infoTimestamp = info.timestamp;
			}
		} catch (Exception e) {
			log.error("Failed to get saved info timestamp", e);
		}
		
		return infoTimestamp;
	}
	
	/**
	 * The no-argument overloads take the cluster lock; the boolean overloads with false are for
	 * callers already holding it.
	 */
	public ZalmeRioLicenseTimestampsInfo getSavedTimestampsInfo() {
		
		return getSavedTimestampsInfo(true);
	}
	
	public ZalmeRioLicenseTimestampsInfo getSavedTimestampsInfo(boolean needToLock) {
		ZalmeRioLicenseTimestampsInfo timestampsInfo = null;
		
		try {
			LimitedLicenseInfo info = loadLimitedLicenseInfoFile(needToLock);
			if (info != null) {
				timestampsInfo = info.timestampsInfo;
			}
		} catch (Exception e) {
			log.error("Failed to get saved timestamps info", e);
		}
		
		return timestampsInfo;
	}
	
	public ZalmeRioLicenseDataLimitationInfo getSavedDataLimitationInfo() {
		
		return getSavedDataLimitationInfo(true);
	}
	
	public ZalmeRioLicenseDataLimitationInfo getSavedDataLimitationInfo(boolean needToLock) {
		ZalmeRioLicenseDataLimitationInfo dataLimitationInfo = null;
		
		try {
			LimitedLicenseInfo info = loadLimitedLicenseInfoFile(needToLock);
			if (info != null) {
				dataLimitationInfo = info.dataLimitationInfo;
			}
		} catch (Exception e) {
			log.error("Failed to get saved data limitation info", e);
		}
		
		return dataLimitationInfo;
	}
	
	public List getSavedPreviousDataLimitationInfos(boolean needToLock) {
		List previousDataLimitationInfos = null;
		
		try {
			LimitedLicenseInfo info = loadLimitedLicenseInfoFile(needToLock);
			if (info != null) {
				previousDataLimitationInfos = info.previousDataLimitationInfos;
			}
		} catch (Exception e) {
			log.error("Failed to get saved previous data limitation infos", e);
		}
		
		return previousDataLimitationInfos;
	}
	
	/**
	 * Returns the single serverKeyInfo field of the stored object, not an entry of the per-machine
	 * map that getSavedServerKeyInfo(String) reads.
	 */
	public ZalmeRioLicenseServerKeyInfo getSavedServerKeyInfo() {
		ZalmeRioLicenseServerKeyInfo serverKeyInfo = null;
		
		try {
			LimitedLicenseInfo info = loadLimitedLicenseInfoFile();
			if (info != null) {
				serverKeyInfo = info.serverKeyInfo;
			}
		} catch (Exception e) {
			log.error("Failed to get saved server key info", e);
		}
		
		return serverKeyInfo;
	}
	
	/**
	 * Returns null when there is no info file or no entry for this machine name uid.
	 */
	public ZalmeRioLicenseServerKeyInfo getSavedServerKeyInfo(String machineNameUid) {
		ZalmeRioLicenseServerKeyInfo serverKeyInfo = null;
		
		HashMap<String, ZalmeRioLicenseServerKeyInfo> savedServerKeysInfos = getSavedServerKeyInfos();
		
		if (savedServerKeysInfos != null) {
			serverKeyInfo = savedServerKeysInfos.get(machineNameUid);
		}
		
		return serverKeyInfo;
	}
	
	public HashMap<String, ZalmeRioLicenseServerKeyInfo> getSavedServerKeyInfos() {
		
		return getSavedServerKeyInfos(true);
	}
	
	public HashMap<String, ZalmeRioLicenseServerKeyInfo> getSavedServerKeyInfos(boolean needToLock) {
		HashMap<String, ZalmeRioLicenseServerKeyInfo> serverKeysInfos = null;
		
		try {
			LimitedLicenseInfo info = loadLimitedLicenseInfoFile(needToLock);
			if (info != null) {
				serverKeysInfos = info.serverKeysInfos;
			}
		} catch (Exception e) {
			log.error("Failed to get saved server key info", e);
		}
		
		return serverKeysInfos;
	}
	
	private synchronized LimitedLicenseInfo loadLimitedLicenseInfoFile() throws Exception {
		
		return loadLimitedLicenseInfoFile(true);
	}
	
	/**
	 * Synchronized and reentrant, so the unlocked variant can be called from
	 * saveLimitedLicenseInfoFile while saveLimitedLicenseFiles already holds the monitor and the
	 * file lock.
	 */
	private synchronized LimitedLicenseInfo loadLimitedLicenseInfoFile(boolean needToLock) throws Exception {
		String lockFile = LIMITED_LICENSE_INFO_FILE_PATH + ".lck";
		
		ZalmerioFileLock zalmerioFileLock = null;
		
		if (
				   needToLock
				&& Configuration.getInstance().isCluster()
		) {
			zalmerioFileLock = createLockFile(LIMITED_LICENSE_INFO_FILE_PATH);
			if (zalmerioFileLock == null) {
				return null;
			}
		}
		
		try {
			return (LimitedLicenseInfo)loadLimitedLicenseFile(LIMITED_LICENSE_INFO_FILE_PATH);
		} finally {
			if (zalmerioFileLock != null) {
				zalmerioFileLock.releaseFileLock();
				
				File f = new File(lockFile);
				FileUtil.deleteFile(f);
			}
		}
	}
	
	/**
	 * Prefers the .tmp copy; the main file is read only when there is no .tmp or it deserialized
	 * to null. Read errors propagate, and with neither file present the result is null.
	 */
	private Serializable loadLimitedLicenseFile(String path) throws Exception {
		File tmp = new File(path + ".tmp");
		File f = new File(path);
		
		Serializable obj = null;
		
		if (tmp.exists()) {
			FileInputStream fis = null;
			ObjectInputStream in = null;
			
			try {
				fis = new FileInputStream(tmp);
				in = new ObjectInputStream(fis);
				obj = (Serializable)in.readObject();
			} catch (Exception e) {
				throw e;
			} finally {
				if (in != null) {
					in.close();
				} else if (fis != null) {
					fis.close();
				}
			}
		}
		
		if (
				   obj == null
				&& f.exists()
		) {
			FileInputStream fis = null;
			ObjectInputStream in = null;
			
			try {
				fis = new FileInputStream(f);
				in = new ObjectInputStream(fis);
				obj = (Serializable)in.readObject();
			} catch (Exception e) {
				throw e;
			} finally {
				if (in != null) {
					in.close();
				} else if (fis != null) {
					fis.close();
				}
			}
		}
		
		return obj;
	}
	
	/**
	 * Returns null without trying when ZalmerioFileLock's disable flag is unset and ZalmerioUtil
	 * reports locks disabled; callers treat null as "skip". Otherwise it retries until
	 * createFileLock succeeds or the retry interval passes. With the defaults 3000/500, attempts
	 * run at about 0, 500, …, 3500 ms, and the failure after 3000 ms returns null.
	 */
	private ZalmerioFileLock createLockFile(String path) {
		String lockFile = path + ".lck";
		
		ZalmerioFileLock zalmerioFileLock = null;
		
		if (   !ZalmerioFileLock.isDisableLocksSet()
			&& ZalmerioUtil.isDisableLocks()
		) {
			return null;
		}
		
		try {
			zalmerioFileLock = new ZalmerioFileLock(lockFile).setWriteLog(false);
			
			long start = System.currentTimeMillis();
			while (!zalmerioFileLock.createFileLock()) {
				if (System.currentTimeMillis() - start > LIMITED_LICENSE_FILES_LOCK_RETRY_INTERVAL) {
					log.error("Failed to save lock file for limited license file " + path);
					return null;
				}
				Thread.sleep(LIMITED_LICENSE_FILES_LOCK_RETRY_SLEEP_INTERVAL);
				// The lock object is released between attempts, before the next createFileLock.
				zalmerioFileLock.releaseFileLock();
			}
			
			return zalmerioFileLock;
			
		} catch (Exception e) {

			log.error("Failed to save lock file for limited license file " + path, e);
			
			return null;
		}
	}
	
	/**
	 * Serialized form of license.obj. Java serialization matches fields by name, so renaming a
	 * field would lose its stored value in existing files. Expiration "Init" requests
	 * initialisation, and Feature "Registered" marks registration.
	 */
	private static class DemoLicenseLibrary  implements Serializable {
		static final long serialVersionUID = 1;
		
		String Licensor;
		String Licensee;
		String User_No;
		String IP_Address;
		String Feature;
		String Expiration;
		String CreatedTime;
	}
	
	/**
	 * Serialized content of info.obj; changing serialVersionUID makes existing files fail to
	 * deserialize.
	 */
	private static class LimitedLicenseInfo implements Serializable {
		private static final long serialVersionUID = 3927157749172140170L;
		
		long timestamp;
		long licenseCreatedTime;
		
		ZalmeRioLicenseTimestampsInfo timestampsInfo;
		
		ZalmeRioLicenseDataLimitationInfo dataLimitationInfo;
		List previousDataLimitationInfos = new ArrayList();
	
		ZalmeRioLicenseServerKeyInfo serverKeyInfo;
		HashMap<String, ZalmeRioLicenseServerKeyInfo> serverKeysInfos = new HashMap<String, ZalmeRioLicenseServerKeyInfo>();
		
		/**
		 * Entries are keyed by this machine's name uid, so each machine keeps one entry; null is
		 * ignored.
		 */
		void addServerKeyInfo(ZalmeRioLicenseServerKeyInfo serverKeyInfo) {
			if (serverKeyInfo != null) {
				this.serverKeysInfos.put(Configuration.getMachineNameUid(), serverKeyInfo);
			}
		}
	}
	
	private static class LimitedLicenseKeepAlive implements Serializable {
		private static final long serialVersionUID = 4677654317613725484L;
		
		long timestamp;
	}
	
	/**
	 * Non-static inner class, so it uses the outer license directory and logger. It holds the
	 * parsed license, the public key used for verification and, for demo licenses, the loaded demo
	 * file.
	 */
	public class ZalmerioLicenseManagerImpl extends LicenseManager{
	
		/**
		 * Milliseconds in a day: 24 × 60 × 60 × 1000.
		 */
		private static final long DAY = 86400000L;
		
		private final String PERMANENT_LICENSE = "Permanent=true";
		
		private byte[] publicKey;
		
		private License license;
		
		private DemoLicenseLibrary demoLib;
		
		protected File licenseFile;
		/**
		 * Loads and verifies the license from the given file.
		 *
		 * @param licenseFile the license file
		 */
		protected ZalmerioLicenseManagerImpl(File licenseFile) {
			this.licenseFile = licenseFile;
			resetLicense();
		}
		
		private void registerDemoFile() throws Exception{
			if(demoLib != null){
				demoLib.Feature = "Registered";
				saveDemoFile(demoLib);
			}
		}
		
		private boolean isRegistered(){
			// A missing demo file counts as registered; otherwise Feature must equal "Registered".
			return demoLib == null || demoLib.Feature.equals("Registered");
		}
		
		/**
		 * Overwrites license.obj; write errors are swallowed and the info message is logged either
		 * way.
		 */
		private void saveDemoFile(DemoLicenseLibrary demo)  throws Exception{
			File f = new File(ZALMERIO_LICENS_DIR + "license.obj");
			FileOutputStream fos = null;
			ObjectOutputStream out = null;
			try{
				fos = new FileOutputStream(f);
				out = new ObjectOutputStream(fos);
				out.writeObject(demo);
				
			}catch(Exception e){
				// write failures are ignored
			}finally{
				if(out != null){
					try{out.close();}catch (Exception e){}
				}
				else if (fos != null) {
					try{fos.close();}catch (IOException e1){}
				}
			}
			log.info("Using license Untill " + demo.Expiration);
		}

		/**
		 * Reloads the license and picks the verification key; if loading throws, the previously
		 * loaded license stays. For a non-demo license, a license.prop next to the file may carry
		 * an encrypted "key". That key is decrypted into an alternative public key, and if the
		 * signature verifies with it the method returns at once with no demo state. Otherwise the
		 * built-in key is used, and a demo license it verifies gets its demo file loaded.
		 */
		public void resetLicense(){
			try{
				this.license = License.loadLicense(licenseFile);
			}catch(LicenseNotFoundException licensenotfoundexception){
				log.error("license not found when reset licens", licensenotfoundexception);
                System.out.println("Error: "+licensenotfoundexception.getMessage());
            }catch(Exception e){
            	e.printStackTrace();
            }
			try{
				String pubKey = "308201B83082012C06072A8648CE3804013082011F02818100FD7F53811D75122952DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593D8D58FABFC5F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8047B1022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC3023554135A169132F675F3AE2B61D72AEFF22203199DD14801C70215009760508F15230BCCB292B982A2EB840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82F9574C0B3D0782675159578EBAD4594FE67107108180B449167123E84C281613B7CF09328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A01243BCCA4F1BEA8519089A883DFE15AE59F06928B665E807B552564014C3BFECF492A0381850002818100A33AA13A937B73E42A799E011C5BF54E47E23402678888A3AB39067B98B1A986B66D19627F2A937A1D5FC812EC0BAB4FE4F2D0931F339770BFC81AEFEE0DE91DF3449674FC1B020F398608EB318ADE1CBD6C4E84EFE5121F565F99A5560B7FB2E2BAAB973C23566E30F9B3B4E62995A9BD38A01DB97379B766DBD3F68A02D3D4";
				
				//check for alternative key
				{
					File f = new File(licenseFile.getAbsoluteFile().getParentFile(), "license.prop");
					FileInputStream in = null;
					if (f.exists() && ! isDemo()) {
						
						try{
							Properties p = new Properties();
							in = new FileInputStream(f);
							p.load(in);
							String key = p.getProperty("key");
							if (key != null && key.length() > 0) {
								String tmpPubKey = CryptoUtil.decryptRSAMessage(key, "30819F300D06092A864886F70D010101050003818D0030818902818100B9FF8465FCCC73D6DE3938CDF4E1CEA39428F46DB84F916C7C42C28742B95F1683FB17373EAAAF39694C7E6887ACFF9730FC0FF4F67F9A32F9E98ACB06F3665BCA30E3988FDC71C187EC2B2EDAAB8A3F2F0684B624E4E7A184435790D543460C5E60C73B1B2326F8E853FC2F787288019FB78CE15D5A0B11099AFB9FBF79EF070203010001");
								if (tmpPubKey != null && tmpPubKey.length() > 0) {
									publicKey = ByteHex.convert(tmpPubKey);//try the alternative key
									
									// demoLib is cleared before each check, so daysLeft and
									// getCreatedTime read the license itself unless checkForDemo
									// sets it again.
									demoLib = null;
									if(checkSignature()) return;
								}
							}
						
						}catch(Exception e){
							log.error("Failed to load external license key", e);
						}finally{
							if (in != null) {
								try{in.close();}catch (Exception e){}
							}
						}
					}
				}
				// Reached when there is no usable license.prop or the alternative key did not
				// verify.
				publicKey = ByteHex.convert(pubKey);
				
				demoLib = null;
				if(checkSignature()){
					if(isDemo()) {
						checkForDemo();
					}
				}
			}catch(Exception exception){
				log.error("Error when reset license", exception);
			}
		}
		
		private boolean isDemo(){
			String licensee = getFeature(LICENSEE_PROPERTY);
			
			if(licensee != null && licensee.trim().equals("Demo")){
				return true;
			}
			
			return false;
		}
		
		/**
		 * Loads license.obj into demoLib and initialises a file marked "Init" on first read.
		 * Expiration becomes today plus DemoDays days, written as year-month-day, and created time
		 * becomes today at 00:00:00. Feature is cleared, which makes the demo unregistered, and
		 * the file is saved. Example: DemoDays 30 puts expiry 30 × 86,400,000 = 2,592,000,000 ms
		 * ahead. Without DemoDays the file stays "Init". Read errors are logged and leave demoLib
		 * null.
		 */
		private void checkForDemo(){
			demoLib = null;
			File f = new File(ZALMERIO_LICENS_DIR + "license.obj");
			if(f.exists() == false) return;
			
			FileInputStream fis = null;
			ObjectInputStream in = null;
			try{
				fis = new FileInputStream(f);
				in = new ObjectInputStream(fis);
				DemoLicenseLibrary d = (DemoLicenseLibrary)in.readObject();
				if(d != null){
                    String expire = d.Expiration;
                    if(expire.equals("Init")){//initialize demo
                       String daysStr = getFeature(DEMO_DAYS_PROPERTY);
                        
                       if(daysStr != null) {
                       
	                       // A non-numeric DemoDays throws here and is caught and logged below,
	                       // leaving the file unchanged.
	                       long days = Integer.parseInt(daysStr);
	                       long diff = DAY * days; 
	                       long now = System.currentTimeMillis();
	                       Date date = new Date(now + diff);
	                       DateParser dateparser = new DateParser(date);
	                       StringBuffer stringbuffer = new StringBuffer(10);
	                       stringbuffer.append(dateparser.getYear()).append('-').append(dateparser.getMonth()).append('-').append(dateparser.getDayOfMonth());
	                        
	                       d.Expiration = stringbuffer.toString();
	                       
	                       date = new Date(now);
		                   dateparser = new DateParser(date);
		                   stringbuffer = new StringBuffer(10);
		                   stringbuffer.append(dateparser.getYear()).append('-').append(dateparser.getMonth()).append('-')
		                   		.append(dateparser.getDayOfMonth()).append(" 00:00:00");
		                   d.CreatedTime = stringbuffer.toString();
	                       
	                       //reset feature
	                       d.Feature = "";
	                       saveDemoFile(d);
                       }
                    }

					demoLib = d;
				}
			}catch(Exception e){
				log.error("Exception when try check demo version", e);
				
			}finally{
				if(in != null){
					try {in.close();}catch(IOException e){}
				}else if(fis != null){
					try {fis.close();}catch(IOException e){}
				}
			}
		}
		
        /**
         * Verifies the license's formatted content against its hex signature with the current
         * public key. A missing or blank signature, or any exception during verification, gives
         * false.
         */
        private boolean checkSignature() throws GeneralSecurityException {
            String s = license == null ? null : license.getSignature();
            if(s == null || s.trim().length() == 0){
            	return false;
            }
            try{
	            boolean flag = SignatureUtil.verify(license.format(), ByteHex.convert(s), publicKey);
	            
	            return flag;
            }catch(Exception e){
            	return false;
            }
        }
        
        public boolean isValid() throws GeneralSecurityException {
        	
            boolean flag = checkSignature();
            
            return flag;
        }

        /**
         * Uses the demo file's expiration when one is loaded, otherwise the license's; no
         * expiration gives Integer.MAX_VALUE. Whole days are truncated toward zero and one is
         * added: 2.5 days ahead gives 1 + 2 = 3, and half a day past gives 1 + 0 = 1. An
         * unregistered demo loses 15 days, so 10 becomes -5 and validate fails.
         */
        public int daysLeft() {
        	String expiration;
        	
        	expiration = demoLib == null ? license.getExpiration() : demoLib.Expiration;
        	
            if(expiration == null || expiration.trim().length() == 0){
            	return Integer.MAX_VALUE;
            }

            Date date = DateParser.toUtilDate(expiration);
            long diff = date.getTime() - System.currentTimeMillis();
            
            int days = 1 + (int) (diff / DAY);
            
            if (! isRegistered()) {
            	days -= 15;
            }
            
            return days;
        }
        
        /**
         * Demo licenses report the demo file's created time; others read the CreatedTime feature.
         */
        public String getCreatedTime(){
        	String createdTime;
        	
        	createdTime = demoLib == null ? license.getFeature("CreatedTime") : demoLib.CreatedTime;
        	
        	return createdTime;
        }
        
        public String getFeature(String key){
        	return license == null ? null : license.getFeature(key);
        }
	}
	
	/**
	 * Prints the stored current data slot's start, end and index size from info.obj, for manual
	 * inspection.
	 */
	public static void main(String[] args) throws Exception{
		ZalmerioLicenseManager mgr = ZalmerioLicenseManager.getInstance();
		ZalmeRioLicenseDataLimitationInfo info = mgr.getSavedDataLimitationInfo();
		
		System.out.println(new Date(info.getCurrentDataSlotStartTime()));
		System.out.println(new Date(info.getCurrentDataSlotEndTime()));
		
		System.out.println(ZalmerioUtil.formatSize(info.getCurrentDataSlotIndexSize()));
	}
}
