/*
 * Locates the installation and site roots while the class initializes, names this machine,
 * configures logging, loads Zalmerio.xml into a set of shared sub-managers, and runs a file-based
 * cluster master election. Static fields are initialized in declaration order, so
 * findRootPathForZalmeRio runs first and every path constant built from ZALMERIO_ROOT_PATH depends
 * on it. The static block near the end then resolves the machine name, configures Log4j, creates
 * the single instance in current and loads the XML. Cluster coordination works only through files
 * under conf/general/cluster: the master touches cluster.master as a heartbeat, a <uid>.masterNode
 * file marks the holder of the role, <uid>.zalmerioNode files are per-node keep-alives, and
 * cluster.lock serializes takeovers. zalmerioInit.prop in the working directory keeps node-local
 * settings such as the home path, agent mode and migration state, and a same-named zalmerio.*
 * system property takes precedence when such a value is read.
 */
package zalmerio.config;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.admin.upgrade.DataUpgrade4_4To4_5;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.resource.ResourceManager;
import zalmerio.tools.ZalmerioSystemInfo;

@SuppressWarnings("rawtypes")
public class Configuration implements XmlCofingFile 
{
	/**
	 * Set by findRootPathForZalmeRio: true when license.lic was found under a classes or WEB-INF
	 * directory, or when zalmerio.docBase supplied the site root; initConfiguration skips the
	 * working-directory property files when it is true.
	 */
	private static boolean isWar=false;
	public static final String HOME_PROPERTY="zalmerio.root.path";
	public static final String SITE_PROPERTY="zalmerio.site.path";
	public static final String JUNIT_HOME_PROPERTY="zalmerio.junit.home.root.path";
    public static final String DEV_HOME_PROPERTY="zalmerio.dev.root.path";
    public static final String ZALMERIO_MACHINE_NAME_PROPERTY="zalmerio.machine.name";//set always on start up of ZalmeRio
    public static final String ZALMERIO_MACHINE_NAME_PATH_PROPERTY="zalmerio.machine.name.path";
    public static final String ZALMERIO_SKIN_PROPERTY="zalmerio.skin";

	public static final String MIGRATION_PATH_PROPERTY="zalmerio.migration.path";
    public static final String MIGRATION_MIGRATE_DATA_PROPERTY="zalmerio.migration.migrateData";
    public static final String MIGRATION_STATUS_PROPERTY="zalmerio.migration.status";
    public static final String AGENT_MODE_PROPERTY="agentMode";
    public static final String DASHBOARDS_UPGRADE_STATUS_PROPERTY="zalmerio.dashboards.upgradeStatus";

    /**
     * Site root with a trailing slash; findRootPathForZalmeRio may replace it from
     * zalmerioInit.prop or derive it from the home directory. It is declared before
     * ZALMERIO_ROOT_PATH so its default is in place before the root search runs, and this
     * initializer does not later overwrite the value that search stored.
     */
    public static String ZALMERIO_SITE_ROOT="defaultroot/logeye/";
	public static  String ZALMERIO_SITE_HTTP_PATH="/";
    //set always on start up of ZalmeRio
    public static final String ZALMERIO_ROOT_PATH=findRootPathForZalmeRio();
    /**
     * Evaluated after the root search has set isWar; for a non-WAR start it is the absolute
     * working directory.
     */
    public static final String ZALMERIO_LOCAL_ROOT=findLocalRoot();
    public static final String ZALMERIO_TEMP_PATH=ZALMERIO_ROOT_PATH+"temp/";
	public static final String ZALMERIO_INDEXING_PATH=ZALMERIO_ROOT_PATH+"index/";
    public static final String ZALMERIO_META_DATA_PATH=ZALMERIO_ROOT_PATH+"meta/";
    public static final String ZALMERIO_COMPUTATION_PATH=ZALMERIO_ROOT_PATH+"reports/computation/";
    /**
     * Not final, unlike the paths above, so other code can reassign it; the two paths below are
     * concatenated once at class load and do not follow a later change.
     */
    public static  String LOG_COLLECTION_ROOT_PATH=ZALMERIO_ROOT_PATH+"collection/";
    public static  String LOG_COLLECTION_CONF_PATH=LOG_COLLECTION_ROOT_PATH+"conf/general/LogCollection.xml";
    public static  String LOG_COLLECTION_INFOS_DIR=LOG_COLLECTION_ROOT_PATH+"data/collection/";
    public static  String ZALMERIO_DATA_ROOT_PATH=ZALMERIO_ROOT_PATH+"data/";

	public static final int OK_TYPE=0;
	public static final int CONF_FILE_NOT_LOADED_TYPE=1;
	public static final String LOG4J_PROP_PATH=ZALMERIO_ROOT_PATH+"conf/general/log4jZalmerio.properties";
	public static final String USER_LOG4J_PROP_PATH=ZALMERIO_ROOT_PATH+"conf/general/log4jZalmerio.user.properties";
	public static final String ZALMERIO_UIDATA_CONF_PATH=ZALMERIO_ROOT_PATH+"conf/general/uidata.properties";
	public static final String ZALMERIO_CONF_PATH=ZALMERIO_ROOT_PATH+"conf/general/Zalmerio.xml";
	public static final String ZALMERIO_DEF_CONF_PATH=ZALMERIO_ROOT_PATH+"conf/general/ZalmerioDef.xml";
	public static final String RECYCLE_TASK_ENABLED_PROP="recycleTaskEnabled";
	public static final String RECYCLE_CRON_EXPRESSION_PROP="recycleCronExpression";
	public static final String ZALMERIO_SERVICE_NAME_PROP="zalmeRioServiceName";
	public static final String UI_NODE_BASE_URL_PROP="htmlUtil.ui.BaseUrl";
	public static final String DEFAULT_ZALMERIO_SERVICE_NAME="ZalmeRioCenter";
	public static final String DEFAULT_ASSIGNED_NODE="xplgCurrentMaster";
	public static final String DEFAULT_ASSIGNED_NODE_STR="Current Master";
	public static final String ALL_NODES="all";
	/**
	 * Replaced by an empty set in the constructor and by whatever setProperties installs;
	 * getProperty reads it directly.
	 */
	private static Properties conf;
	private static final String ZALMERIO_VERSION="7";
	public static final String VERSION_TAG="version";
	
	
	
	public static  final String IS_EMBEDED_ATT = "isEmbeded";
	public boolean isEmbeded=false;
	public static  final String UPDATE_CHECK_URL_ATT = "updatesCheckUrl";
	/**
	 * Overwritten by setConfiguration and queried by getAvailableVersion.
	 */
	public String updatesUrl="";
	public static  final String ZALMERIO_AS_SERVICE_ATT="ZalmeRioAsService";
	public String zalmerioAsService="";
	
	public static  final String BASE_URL_ATT = "baseUrl";
	/**
	 * customBaseUrl records that baseUrl came from the XML attribute; while it is true setBaseURL
	 * does nothing and getConfiguration writes the URL back.
	 */
	protected String baseUrl=null;
	protected boolean customBaseUrl=false;
	
	protected String defaultHttpPort="30303";
	protected String defaultSSLPort="30443";
	
	/**
	 * Switches to CONF_FILE_NOT_LOADED_TYPE when Zalmerio.xml cannot be parsed or applied; nothing
	 * in this class sets it back to OK_TYPE.
	 */
	protected int errorType=OK_TYPE;
	public static final String CONF_TAG="ZalmeRioConfig";
	/**
	 * The single instance, created by the static block at the end of class initialization.
	 */
	public static Configuration current;
	/**
	 * These managers are static and so shared by the whole process; setConfiguration builds each
	 * one from the XML and reloadConfiguration replaces several of them.
	 */
	public static UIResourceManager uiResourcesManager=null;
	public static MailConfig mailManager=null;
	public static SNMPConfig snmpManager=null;
	public static ClassResourceManager classManager=null;
	public static DataUpgradeModel dataUpgrade=null;
	public static PropertyManager propertiesManager;
	public static SecurityConfigurator securityConfigurator;
	public static FtpConfig ftpConfig=null;
	public static DbConfig dbConfig=null;
	
	public static final String ALL_TYPE="All";
	public static final String SERVER_TYPE="Server";
	
	
	public static final String APPLICATION_TYPE="Application";
	public static String zalmerioType=SERVER_TYPE;
	public static String zalmerioTypeVersion=ZALMERIO_VERSION;
	
	public static final String CLUSTER_ATT="cluster";
    public static final String CLUSTER_FILE_SUFFIX=".masterNode";
    public static final String CLUSTER_KEEP_ALIVE_FILE_SUFFIX=".zalmerioNode";
    public static final String ASSIGNED_NODE_ONLY = "ASSIGNED_NODE_ONLY";
    public static final String INCLUDE_UI_NODES = "INCLUDE_UI_NODES";
    
    /**
     * Supplies the random half of a custom uid.
     */
    public static final Random rand=new Random();
    
	private static boolean isInit=false;
	public static boolean isLibLoaded=false;
	protected Properties uiData=null;
	/**
	 * Modification time of Zalmerio.xml at the last load or save; isConfigurationChanged compares
	 * the file against it.
	 */
	protected long lastChanged=0;
	protected long startedTime=0;
	/**
	 * Last observed modification time of cluster.master, 0 until updateMaster first sees the file;
	 * a value unchanged between calls counts as a missed master heartbeat.
	 */
	protected long lastMasterChanged=0;
	/**
	 * Starts true, so a node outside a cluster, and a cluster node before its first election,
	 * counts as master.
	 */
	protected boolean isMaster=true;
	protected boolean isProcessor=false;
	/**
	 * Set by updateProcessOnly when this node is an allowed master but not first in
	 * cluster.allowedMasters; it raises the default takeover threshold and lets
	 * shouldRunTaskByAssignedNode stand in for absent nodes.
	 */
	protected boolean isWaitingMaster=false;
	/**
	 * Loaded from isRunnerNode in zalmerioInit.prop; a runner counts as clustered but never
	 * competes for master.
	 */
	protected boolean isRunnerNode=false;
	
	protected boolean isCluster=false;
	/**
	 * machineName holds this host's IP as resolved by updateMachineName; uid holds the expanded
	 * uid structure and, when non-empty, names this node in cluster files.
	 */
	protected static String machineName="";
	protected static String uid=null;
	
	/**
	 * Starts at the JVM's processor count; initConfiguration may lower it from a cpus range in
	 * runZalmeRio.prop.
	 */
	protected int availableProcessors=1;
	protected boolean isProcessOnly=false;
	
	/**
	 * Session timeout in minutes, cached by getKeepAliveInterval; -1 means it has not been parsed
	 * yet, so the lookup repeats on each call until it succeeds.
	 */
	private long sessionTimeout=-1;
	/**
	 * Read during class initialization from a zalmerio.-prefixed system property or from
	 * zalmerioInit.prop in the working directory; a status of -1 means no migration is recorded.
	 */
	public static String MIGRATION_PATH=getZalmeRioInitPropValue(MIGRATION_PATH_PROPERTY);
	public static int MIGRATION_STATUS=getZalmeRioInitPropValue(MIGRATION_STATUS_PROPERTY, -1);
	public static boolean MIGRATION_MIGRATE_DATA=getZalmeRioInitPropValue(MIGRATION_MIGRATE_DATA_PROPERTY, false);
	public static int DASHBOARDS_UPGARDE_STATUS=getZalmeRioInitPropValue(DASHBOARDS_UPGRADE_STATUS_PROPERTY, -1);
	
	
	/**
	 * Resolved once at class load; getZalmerioSkin gives the lookup order.
	 */
	public static  String ZALMERIO_SKIN=getZalmerioSkin();
	
	public static final String INSTALL_PROP_FILE_NAME="install.prop";
	/**
	 * Values of the agentMode setting; any nonzero mode replaces the cluster.allowedMasters and
	 * cluster.allowedProcessors lists in the isAllowed checks, with modes 4 and 5 permitting
	 * master and modes 3 and 5 permitting processor.
	 */
	public static final int AGENT_MODE_NONE=0;
	public static final int AGENT_MODE_AGENT_ONLY=1;
	public static final int AGENT_MODE_LISTENER_ONLY=2;
	public static final int AGENT_MODE_PROCESSOR_ONLY=3;
	public static final int AGENT_MODE_MASTER_ONLY=4;
	public static final int AGENT_MODE_PROCESSOR_OR_MASTER=5;

    public static final int AGENT_MODE_UI_ONLY=6;

	/**
	 * Read per instance from the init properties, so a saved change takes effect on the next start
	 * unless setAgentMode is also called.
	 */
	public int agentMode=getZalmeRioInitPropValue(AGENT_MODE_PROPERTY, AGENT_MODE_NONE);
	private static String buildNumber="";
	private static String buildVersion="";

    /**
     * Filled lazily by getInnerBuildNumber from the local root or the class path; the lock object
     * guards the one-time load.
     */
    private static String innerBuildNumber=null;
    private static String innerBuildVersion=null;
    private static Object innerBuildNumberLock=new Object();
    protected Properties systemProperties=new Properties();
    /**
     * Shared executors: the cached pool grows on demand, the administration pool runs at most two
     * tasks at a time.
     */
    public static final ExecutorService generalCacheThreadPool=Executors.newCachedThreadPool();
    public static final ExecutorService admimistrationCacheThreadPool=Executors.newFixedThreadPool(2);
	
	/**
	 * Runs findRootPathForZalmeRio when isInit is false before reading the flag; that search also
	 * rewrites the home and site system properties.
	 */
	public static boolean isWar(){
        if(!isInit) findRootPathForZalmeRio();
        return isWar;
    }
	/**
	 * uiResourcesManager is only set once setConfiguration has run, so these UI accessors need a
	 * loaded configuration.
	 */
	public Properties getUIData()
	{
		return uiResourcesManager.getImagesManager().getUIData();
	}
	
	public FtpConfig getFtpConfiguration()
	{
		return ftpConfig;
	}
	
	public void resetUIData()
	{
		uiResourcesManager.getImagesManager().resetUIData();
	}
	public void setUIData(Properties prop)
	{
		uiResourcesManager.getImagesManager().setUIData(prop);
	}
	/**
	 * Returns the key itself when no strings manager is available, so callers always get something
	 * displayable.
	 */
	public String getString(String key)
	{
		StringsManager stringsMgr = uiResourcesManager.getStringManager();
		if(stringsMgr!=null){
		    return stringsMgr.getString(key);
		}
		return key;
	}
	/**
	 * Copies selected WAR entries under dir, keeping their relative paths. Matching compares the
	 * lower-cased entry name with each includeDirs prefix, so prefixes must be lower case;
	 * excludeDirs is consulted only after an include prefix matched, and a null includeDirs
	 * selects every entry. With includeDirs {"web-inf"}, entry "WEB-INF/lib/a.jar" is written to
	 * dir/WEB-INF/lib/a.jar. A failure on one entry is printed and the loop continues with the
	 * next.
	 */
	public static void extractWarToLocation(File dir,File warFile,String[] includeDirs,String[] excludeDirs) throws Exception
	{
		// A null target does nothing; a missing one is created together with its parents.
		if(dir==null) return;
		if(!dir.exists()) dir.mkdirs();
		ZipFile zf=new ZipFile(warFile);
		Enumeration enumeration=zf.entries();
		ZipEntry entry=null;
		FileOutputStream fileout=null;
		DataInputStream filein=null;
		File nf=null;
		while(enumeration.hasMoreElements())
		{
			entry=(ZipEntry)enumeration.nextElement();
			String et=entry.getName();			
			
			// find starts true only when no include list is given.
			boolean find=includeDirs==null;
			String name=et.toLowerCase();
			for(int i=0;includeDirs!=null && i<includeDirs.length;i++)
			{
				if(!name.startsWith(includeDirs[i])) continue;
				find=true;
				if(excludeDirs!=null)
				{
					for(int j=0;j<excludeDirs.length;j++)
					{
						if(name.startsWith(excludeDirs[j]))
						{
							find=false;
							break;
						}
					}					
				}
				// Stops at the first include prefix that matched, whether or not an exclude prefix
				// then cancelled it.
				break;
			}
			if(find)
			{
				File tf=new File(entry.getName());
				// Names ending in a slash or backslash are directory entries and only create the
				// directory.
				if(tf.isDirectory() ||  et.endsWith("/") || et.endsWith("\\"))
				{
					nf=new File(dir,et);
					nf.mkdirs();
				}
				else
				{
					// A file's parent directories are created first; an entry at the archive root
					// goes straight into dir.
					String strdir=tf.getParent();
					if(strdir!=null && !strdir.equals("")){
						nf=new File(dir,strdir);
						nf.mkdirs();
					}
					else
					{
						nf=new File(dir.getPath());
					}
					try
					{
						File f=new File(nf,tf.getName());
						f.createNewFile();
						fileout=new FileOutputStream(f);
						filein=new DataInputStream(zf.getInputStream(entry));
						int len;
						// Copies in 10 KiB chunks until the entry stream reports no more data.
						byte[] buf = new byte[1024*10];
						while((len = filein.read(buf)) > 0) fileout.write(buf, 0, len);
						fileout.flush();
						
					}
					catch(Exception e){e.printStackTrace();}
					finally{
						if(fileout!=null) try{fileout.close();}catch(Exception e){}
						fileout=null;
					}
				}
			}
		}
		zf.close();
	}
	
	
	/**
	 * Chooses the home path and site root from several sources in a fixed order and publishes them
	 * as the zalmerio.root.path and zalmerio.site.path system properties. The sources are
	 * zalmerio.junit.home.root.path, then zalmerio.dev.root.path, which wins if both hold a
	 * configuration, then zalmerioInit.prop on the class path, then zalmerioInit.prop in user.dir;
	 * a home path is accepted only when isConfExists finds conf/general/Zalmerio.xml under it. The
	 * location of license.lic on the class path then sets isWar and fills in whichever paths are
	 * still unset.
	 */
	private static synchronized String findRootPathForZalmeRio()
	{
		// Setting the zalmerio.debugLoading system property to true prints each decision to
		// standard output.
		String debugLoadingStr = System.getProperty("zalmerio.debugLoading");
		boolean debugLoading = debugLoadingStr!=null && debugLoadingStr.equals("true");
		try{Thread.sleep(500);}catch(InterruptedException e){}
		
		ClassLoader cl = Configuration.class.getClassLoader();	
		URL url=cl.getResource("license.lic");
		if(debugLoading){
			System.out.println("zalmerio loading, findRootPathForZalmeRio, using ClassLoader "+cl);
			System.out.println("zalmerio loading, findRootPathForZalmeRio, url="+url);			
		}
		String path="";
		String homepath="";	
		boolean findHomePath=false;
		boolean findSitePath=false;
	       
		
		if(System.getProperty(JUNIT_HOME_PROPERTY)!=null && System.getProperty(JUNIT_HOME_PROPERTY).length() >0){
			
			String hpath=System.getProperty(JUNIT_HOME_PROPERTY);
			// A trailing slash is added so later concatenation such as "conf/general/Zalmerio.xml"
			// forms a valid path.
			if(!hpath.endsWith("/") && !hpath.endsWith("\\"))
				hpath+="/";
			if(isConfExists(hpath))
			{
				homepath=hpath;
			    findHomePath=true;	
			}					
		}
		// Checked after the JUnit path, so a valid dev path replaces it.
		if(System.getProperty(DEV_HOME_PROPERTY)!=null && System.getProperty(DEV_HOME_PROPERTY).length() >0)
		{			
			String hpath=System.getProperty(DEV_HOME_PROPERTY);
			if(!hpath.endsWith("/") && !hpath.endsWith("\\"))
				hpath+="/";
			if(isConfExists(hpath))
			{
				homepath=hpath;
			    findHomePath=true;	
			}			
		}
		
		
			     
		// The init-file lookups run only when no property-based home was accepted; a site path
		// found in a file is taken even when its home path is rejected.
		if(!findHomePath)
		{
			InputStream in = cl.getResourceAsStream("zalmerioInit.prop");
			if(debugLoading){
				System.out.println("zalmerio loading, findRootPathForZalmeRio, in="+in);
			}
			if(in!=null)
			{			
				Properties p=new Properties();
				try {
					p.load(in);
					String hpath=p.getProperty("zalmerio.home.root.path");
					String spath=p.getProperty("zalmerio.home.site.path");
					if(debugLoading){
						System.out.println("zalmerio loading, findRootPathForZalmeRio, 1 hpath="+hpath+", spath="+spath);
					}
					if(hpath!=null && !hpath.trim().equals("")){
						if(!hpath.endsWith("/") && !hpath.endsWith("\\")){
							hpath+="/";
						}				
						
						if(isConfExists(hpath))
						{						
							if(debugLoading){
								System.out.println("zalmerio loading, findRootPathForZalmeRio, 1 conf exists in hpath, homepath="+hpath+", findHomePath=true");
							}
							homepath=hpath;
						    findHomePath=true;	
						}					
					}
					// A site path from the file is used without checking that it exists, and
					// findSitePath stops the license-based step below from replacing it.
					if(spath!=null && !spath.trim().equals(""))
					{
						if(!spath.endsWith("/") && !spath.endsWith("\\")){
							spath+="/";
						}						
						ZALMERIO_SITE_ROOT=spath;
						findSitePath=true;
						if(debugLoading){
							System.out.println("zalmerio loading, findRootPathForZalmeRio, 1 ZALMERIO_SITE_ROOT="+spath+", findSitePath=true");
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}			
			}
		}
		if(debugLoading){
			System.out.println("zalmerio loading, findRootPathForZalmeRio, findHomePath="+findHomePath+", findSitePath="+findSitePath);
		}
		String userDir = System.getProperty("user.dir");
		if(debugLoading){
			System.out.println("zalmerio loading, findRootPathForZalmeRio, userDir="+userDir);
		}
		
		
		// Runs only when no home path has been accepted yet, so a site path read from the
		// class-path file may still be replaced by this file's.
		if(!findHomePath && userDir!=null && userDir.length() >0){
			File f = new File(userDir);
			if(debugLoading){
				System.out.println("zalmerio loading, findRootPathForZalmeRio, userDir file="+f.getAbsolutePath()+", f.exists()="+f.exists());
			}
			if(f.exists()){
				f = new File(f,"zalmerioInit.prop");
				if(debugLoading){
					System.out.println("zalmerio loading, findRootPathForZalmeRio, zalmerioInit.prop file="+f.getAbsolutePath()+", f.exists()="+f.exists());
				}
				if(f.exists()){
					Properties p = new Properties();		
					FileInputStream input = null;				
					try
					{								
						input = new FileInputStream(f);
						if(input!=null) p.load(input);
					}
					catch(Exception e){e.printStackTrace();}
					finally{
						if(input!=null) try{input.close();}catch(Exception e){}
					}				
					String hpath=p.getProperty("zalmerio.home.root.path");
					String spath=p.getProperty("zalmerio.home.site.path");
					if(debugLoading){
						System.out.println("zalmerio loading, findRootPathForZalmeRio, 2 hpath="+hpath+", spath="+spath);
					}
					if(hpath!=null && !hpath.trim().equals("")){
						if(!hpath.endsWith("/") && !hpath.endsWith("\\")){
							hpath+="/";
						}				
						
						if(isConfExists(hpath))
						{						
							if(debugLoading){
								System.out.println("zalmerio loading, findRootPathForZalmeRio, 2 conf exists in hpath, homepath="+hpath+", findHomePath=true");
							}
							homepath=hpath;
						    findHomePath=true;	
						}					
					}
					if(spath!=null && !spath.trim().equals(""))
					{
						if(!spath.endsWith("/") && !spath.endsWith("\\")){
							spath+="/";
						}						
						ZALMERIO_SITE_ROOT=spath;
						findSitePath=true;
						if(debugLoading){
							System.out.println("zalmerio loading, findRootPathForZalmeRio, 2 ZALMERIO_SITE_ROOT="+spath+", findSitePath=true");
						}
					}	
				}				
			}
		}
		if(url!=null)
		{
			    if(debugLoading){
					System.out.println("zalmerio loading, findRootPathForZalmeRio, check for WAR");
				}
		    	try{
		    		// The URL path is percent-decoded so a directory name such as one containing
		    		// %20 maps to the real name; the raw path is used if decoding fails.
		    		path=URLDecoder.decode(url.getPath(), "UTF-8");
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    		path=url.getPath();
		    	}
				if(debugLoading){
					System.out.println("zalmerio loading, findRootPathForZalmeRio, path="+path);
				}
			    // The home directory is everything before "classes", or, without it, everything
			    // through "WEB-INF/", the seven letters plus the slash covered by adding 8. For
			    // "/srv/app/WEB-INF/license.lic", WEB-INF starts at 9 and the home becomes
			    // "/srv/app/WEB-INF/".
			    int index=path.indexOf("classes");
			    if(debugLoading){
					System.out.println("zalmerio loading, findRootPathForZalmeRio, index of classes="+index);
				}
			    if(index==-1){
			    	index=path.indexOf("WEB-INF");
			    	if(debugLoading){
						System.out.println("zalmerio loading, findRootPathForZalmeRio, index of WEB-INF="+index);
					}
			    	if(index>-1){
			    		index+=8;
			    	}
			    }
			   if(debugLoading){
					System.out.println("zalmerio loading, findRootPathForZalmeRio, index="+index);
				}
			   if(index>-1)
			   {
					    path=path.substring(0,index);
					    if(debugLoading){
							System.out.println("zalmerio loading, findRootPathForZalmeRio, path="+path);
						}
					    File f=new File(path);
					    if(debugLoading){
							System.out.println("zalmerio loading, findRootPathForZalmeRio, path file="+f.getAbsolutePath()+", f.exists()="+f.exists()+", f.isDirectory()="+f.isDirectory());
						}
					    // When that directory exists, or a home was already chosen, the site root
					    // defaults to the directory above the home unless one was read from a
					    // file: "/srv/app/WEB-INF/" drops its trailing slash, then its last
					    // segment, giving "/srv/app/".
					    if((f.exists() && f.isDirectory()) || findHomePath ){
					    	if(!findHomePath)
					    		homepath=path; 
							int t=path.lastIndexOf("/");
							if(t>-1)
							{
								path=path.substring(0,t);
								t=path.lastIndexOf("/");
								if(t>-1) path=path.substring(0,t);
							}
							if(t>-1 && !findSitePath){
								ZALMERIO_SITE_ROOT=path+"/";
							}
					    }
					    else//war
					    {
					    	// Otherwise the path points inside a WAR archive: it is cut just after
					    	// ".war" and a conf directory beside the archive is looked for.
					    	int index1=path.indexOf(".war");
					    	if(index1>=0){
					    		File warFile=new File(path.substring(0,index1+4));
					    		File confDir=new File(warFile.getParentFile(),"conf");
					    		// With no conf directory beside an existing WAR, WEB-INF is
					    		// unpacked once next to the WAR or, when that location has no
					    		// WEB-INF/web.xml and the directory named by jboss.server.temp.dir
					    		// exists, into a folder named after the WAR inside it; an existing
					    		// web.xml at the target skips that step.
					    		if(!(confDir.exists()) && warFile.exists()){
					    			try{
					    				File extractBaseDir = warFile.getParentFile();
					    				boolean exists = new File(extractBaseDir,"WEB-INF/web.xml").exists();//check if already existing
					    				if(!exists){
							    			String tmpPath = System.getProperty("jboss.server.temp.dir");
							    			if(tmpPath!=null && tmpPath.length() > 0){
							    				File tmpFile = new File(tmpPath);
							    				if(tmpFile.exists()){
							    					extractBaseDir = new File(tmpFile.getAbsoluteFile(),warFile.getName());
							    					if(!extractBaseDir.exists()){
							    						extractBaseDir.mkdirs();
							    					}
							    				}
							    			}
					    				}
					    				exists = new File(extractBaseDir,"WEB-INF/web.xml").exists();//check if already existing
					    				if(!exists){
					    					extractWarToLocation(extractBaseDir,warFile,new String[]{"web-inf"},null);
					    					// Entries starting with "wizards" go under the
					    					// extracted WEB-INF; this step also runs alone when
					    					// WEB-INF exists but its wizards folder does not.
					    					extractWarToLocation(new File(extractBaseDir.getAbsolutePath()+"/WEB-INF"),warFile,new String[]{"wizards"},null);
					    				}
					    				else  if(!new File(extractBaseDir,"WEB-INF/wizards").exists()){
					    					extractWarToLocation(new File(extractBaseDir.getAbsolutePath()+"/WEB-INF"),warFile,new String[]{"wizards"},null);
					    				}
					    				// Reached only when no extraction step threw, making the
					    				// extracted WEB-INF the home path.
					    				homepath=extractBaseDir.getAbsolutePath()+"/WEB-INF/";								
					    			}
					    			catch(Exception e){e.printStackTrace();}
					    		}
					    		else{
					    			// A conf directory beside the WAR, or a WAR file that is not
					    			// on disk, makes the WAR's parent directory the home.
					    			homepath=warFile.getParentFile().getAbsolutePath()+"/";
					    		}
					    	}
					    }
					    
				if(debugLoading){
						System.out.println("zalmerio loading, findRootPathForZalmeRio, 1 homepath="+homepath+", ZALMERIO_SITE_ROOT="+ZALMERIO_SITE_ROOT+", isWar=true");
					}
				// Any license.lic path containing classes or WEB-INF sets WAR mode, including the
				// exploded-directory case.
				isWar=true;
			   }
			   else{
				   // Without classes or WEB-INF in the path, the default site root is restored
				   // unless a file supplied one.
				   if(!findHomePath)
					   path="";
				   if(!findSitePath)
					   ZALMERIO_SITE_ROOT="defaultroot/logeye/";
				   if(debugLoading){
						System.out.println("zalmerio loading, findRootPathForZalmeRio, 2 homepath="+homepath+", ZALMERIO_SITE_ROOT="+ZALMERIO_SITE_ROOT+", isWar=false");
					}
				   isWar=false;
				   // If that site root is not on disk, a zalmerio.docBase system property supplies
				   // it and switches to WAR mode.
				   File zalmerioSiteRootFile = new File(ZALMERIO_SITE_ROOT);
				   if(!zalmerioSiteRootFile.exists()) {
	                   String docBase = System.getProperty("zalmerio.docBase",null); //in case installing ZalmeRio as war
	                   if(docBase!=null && docBase.length() > 0){
	                       ZALMERIO_SITE_ROOT = docBase;
	                       isWar=true;
	                       if(debugLoading){
	                           System.out.println("zalmerio loading, findRootPathForZalmeRio, updating from docBase, ZALMERIO_SITE_ROOT="+ZALMERIO_SITE_ROOT+", isWar="+isWar);
	                       }
	                   }
				   }
				   
			   }           
		}
		if(isWar)
	    {
			ZALMERIO_SITE_HTTP_PATH="/";			
	    }
		
		// The properties are set on every run, an empty home included when no source matched, so
		// code reading zalmerio.root.path sees the latest result; non-Windows hosts are also
		// switched to headless AWT.
		System.setProperty(HOME_PROPERTY, homepath);
		System.setProperty(SITE_PROPERTY, ZALMERIO_SITE_ROOT);
		if(!ZalmerioSystemInfo.isWindows())
		{
			System.setProperty("java.awt.headless", "true");
		}
		isInit=true;
		return homepath;
	}
	
	/**
	 * In WAR mode returns the absolute directory that holds classes or WEB-INF, or the absolute
	 * ZALMERIO_ROOT_PATH when that directory is not on disk; in every other case, including when
	 * license.lic is not on the class path, returns the absolute working directory.
	 */
	private static String findLocalRoot()
	{
		if(isWar)
		{
			String path="";			
			URL url=Configuration.class.getClassLoader().getResource("license.lic");
			if(url!=null)
			{
		    	try{
		    		path=URLDecoder.decode(url.getPath(), "UTF-8");
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    		path=url.getPath();
		    	}
			    int index=path.indexOf("classes");
			    if(index==-1){
			    	index=path.indexOf("WEB-INF");
			    	if(index>-1){
			    		index+=8;
			    	}
			    }
			    if(index>-1)
			    {
					    path=path.substring(0,index);
					    File f=new File(path);
					    if(f.exists() && f.isDirectory()) return f.getAbsolutePath();
					    return new File(ZALMERIO_ROOT_PATH ).getAbsolutePath();
			    }
			}
		}
		return new File(".").getAbsolutePath();
	}
	
	/**
	 * Resolves this node's identity through updateMachineName on every start, then publishes it
	 * only for clustered configurations. The cluster flag is read straight from the cluster
	 * attribute of ZalmeRioConfig in Zalmerio.xml, since the static block calls this before the
	 * instance loads that file; a read failure leaves it false. Clustered nodes get
	 * zalmerio.machine.name set to the uid and zalmerio.machine.name.path set to the uid plus a
	 * slash, or empty for an empty uid; all other nodes get both set to empty strings.
	 */
	private static void setZalmeRioMachineName()
	{
		FileInputStream fi=null;
		boolean isCluster=false;
		try
		{
			fi=new FileInputStream(Configuration.ZALMERIO_CONF_PATH);	
			DocumentBuilder builder=XMLUtil.createDocumentBuilder();
			Document doc=builder.parse(fi);
			if(doc != null){
				NodeList list = doc.getElementsByTagName("ZalmeRioConfig");
				String clusterUrl=((Element)list.item(0)).getAttribute(Configuration.CLUSTER_ATT);
				isCluster = clusterUrl!=null && clusterUrl.equals("true");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(fi != null) fi.close();
			}
			catch(Exception e1){}
		}	
		String zalmerioMachineName = updateMachineName();
		if(isCluster)
		{
			// A null name, which means the lookup threw, leaves both properties as they were.
			if(zalmerioMachineName != null)
			{
				System.setProperty(ZALMERIO_MACHINE_NAME_PROPERTY, zalmerioMachineName);
				String zalmerioMachineNamePath = "";
				if(zalmerioMachineName.length() > 0)
				{
					zalmerioMachineNamePath = zalmerioMachineName+"/";
				}
				System.setProperty(ZALMERIO_MACHINE_NAME_PATH_PROPERTY, zalmerioMachineNamePath);
			}
			validateClusterNodeSettings();
		}
		else
		{
			System.setProperty(ZALMERIO_MACHINE_NAME_PROPERTY, "");
			System.setProperty(ZALMERIO_MACHINE_NAME_PATH_PROPERTY, "");
		}
	}
	
	/**
	 * Ensures the per-node log directory exists under the root, for example log/node-a/ when the
	 * machine name path is "node-a/".
	 */
	private static void validateClusterNodeSettings()
	{
		String zalmeRioMachineName = System.getProperty("zalmerio.machine.name");
		if(zalmeRioMachineName==null) return;
		
		String zalmeRioMachineNamePath = System.getProperty("zalmerio.machine.name.path");
		String clusterNodeLogFilesDirPath=ZALMERIO_ROOT_PATH+"log/"+zalmeRioMachineNamePath;
		File clusterNodeLogFilesDir=new File(clusterNodeLogFilesDirPath);
		if(!clusterNodeLogFilesDir.exists())
		{
			clusterNodeLogFilesDir.mkdirs();
		}
	}
	
	/**
	 * Private because the only instance is built by the static block. It resets the shared conf
	 * set and records the start time; a failure to query the processor count keeps the default of
	 * 1.
	 */
	private Configuration()
    {
        conf=new Properties();
        startedTime=System.currentTimeMillis();
        try{
        	availableProcessors=Runtime.getRuntime().availableProcessors();
        } catch (Throwable e) {}
    }
	/**
	 * Returns the instance created during class initialization; both branches return current
	 * unchanged.
	 */
	public static Configuration getInstance()
	{		 
		 if (current == null)
		 {
	            synchronized (Configuration.class) {
	              return current;
	            }
	     }
	     return current;
    }
	/**
	 * Points the Log4j 2 logger context at log4jZalmerio.user.properties when that file exists,
	 * otherwise at log4jZalmerio.properties, then logs a start message through the Log4j 1 API.
	 * Any failure is written with its stack trace to error.log under the root, replacing an
	 * earlier file of that name.
	 */
	public static void configureLog4J(){
		String debugLoadingStr = System.getProperty("zalmerio.debugLoading");
		boolean debugLoading = debugLoadingStr!=null && debugLoadingStr.equals("true");
		
		try{
			String log4jPropPath = USER_LOG4J_PROP_PATH;
			if(!new File(log4jPropPath).exists()){
				log4jPropPath = LOG4J_PROP_PATH;
			}
			if(debugLoading){
				System.out.println("zalmerio loading, configureLog4J, log4jPropPath="+log4jPropPath+", f.exists()="+(new File(log4jPropPath)).exists());
			}
	        LoggerContext context = (LoggerContext) LogManager.getContext(false);	        
	        File file = new File(log4jPropPath);
	        context.setConfigLocation(file.toURI());
	        
			org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(Configuration.class);
			log.info("ZalmeRio started");
		
		}catch(Exception e){
			if(debugLoading){
				System.out.println("zalmerio loading, configureLog4J, error: "+e.getMessage());
			}
			try{
				File f = new File(ZALMERIO_ROOT_PATH+"error.log");
				PrintWriter out = new PrintWriter(new FileOutputStream(f));
				out.println("Error during log4j init:");
				out.println(e.getMessage());
				StackTraceElement[] elements = e.getStackTrace();
				if(elements!=null){
					for(int i=0;i<elements.length;i++){
						out.println("           "+elements[i]);
					}
				}
				out.flush();
				out.close();
			}catch(Throwable ex){
				ex.printStackTrace();
			}
		}
	}
	
	/*
	 * supported structures are: ${zalmerio.host.name} ${zalmerio.host.ip} ${zalmerio.uid.custom}
	 */
	protected static String updateMachineName()
	{
		// Resolves the host address, storing its IP in machineName and zalmerio.host.ip and its
		// host name in zalmerio.host.name, then builds uid by expanding the uid structure. The
		// structure comes from the zalmerio.uid.structure system property, else uid.structure in
		// ZalmerioPropDef.properties, else "${zalmerio.host.ip}". For
		// "${zalmerio.host.name}-${zalmerio.uid.custom}" on host node1 with custom uid "77-5", the
		// uid is "node1-77-5". Returns the uid, or null if a step threw.
		String zalmerioMachineName = null;
		String hostName = null;
		try
		{	
			InetAddress address = getCurrentNodeAddress();
			if(address!=null)
			{
				machineName = address.getHostAddress();
				System.setProperty("zalmerio.host.ip", machineName);
				hostName = address.getHostName();
				if(hostName != null && hostName.length() > 0)
				{
					System.setProperty("zalmerio.host.name", hostName);
				}
				else{
					System.setProperty("zalmerio.host.name", "");
				}
			}
			
		
			
			PropertyManager propertiesManager = new PropertyManager();
		    propertiesManager.setConfiguration(ZALMERIO_ROOT_PATH+"conf/general/ZalmerioPropDef.properties");
		    Properties prop = new Properties();//used to add external variables to the structure, currently only zalmerio.uid.custom
		    String uidStructure = System.getProperty("zalmerio.uid.structure");
		    if(uidStructure == null || uidStructure.length() ==0) uidStructure = propertiesManager.getProperty("uid.structure","${zalmerio.host.ip}");
		    boolean useCustomUid = uidStructure.indexOf("zalmerio.uid.custom")!=-1;
		    String customUid="";
		    // The custom uid is read from or created in zalmerioUID.prop only when the structure
		    // refers to it, and it is passed through prop rather than as a system property.
		    if(useCustomUid){
		    	customUid = updateCustomUid();
		    	if(customUid==null){
		    		customUid = "";
		    	}
		    	prop.setProperty("zalmerio.uid.custom",customUid);
		    }
		    uid = replaceWithSystemVariables(uidStructure,prop);
		    // An empty expansion falls back to the IP property.
		    if(uid==null || uid.length()==0) uid = System.getProperty("zalmerio.host.ip");
			zalmerioMachineName = uid;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return zalmerioMachineName;
	}
	
	/**
	 * Returns getLocalHost first, followed by every address resolved for the local host name, so
	 * the first address may appear twice; if resolution fails it returns just the local host, or
	 * null when that fails too.
	 */
	public static InetAddress[] getCurrentNodeAddreses(){
		InetAddress[] addrStr=null;
		try 
		{
			InetAddress[] addr=InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			addrStr=new InetAddress[addr.length+1];
			addrStr[0]=InetAddress.getLocalHost();
			for(int i=0;i<addr.length;i++){
				addrStr[i+1]=addr[i];
			}
		}
		catch(Exception e1) 
		{
			try{
			addrStr=new InetAddress[]{InetAddress.getLocalHost()};
			}catch(Exception e2){}
		}
		return addrStr;
	}
	/**
	 * Collects the non-loopback addresses of each interface that is up; an exception ends the scan
	 * and the addresses gathered so far are returned, possibly none.
	 */
	public static InetAddress[] getCurrentNodeNonLoopbackAddresses()
	{
	    List ipAddresses=new ArrayList();
	    try {
	      NetworkInterface networkInterface=null;
	      InetAddress inetAddress=null;
	        Enumeration e1= NetworkInterface.getNetworkInterfaces();
	        if(e1!=null)
	        {
	          while (e1.hasMoreElements())
	          {
	            networkInterface = (NetworkInterface)e1.nextElement();
	            if (networkInterface.isUp())
	            {
	              Enumeration e2 = networkInterface.getInetAddresses();
	              if(e2!=null)
	              {
	                while(e2.hasMoreElements())
	                {
	                  inetAddress = (InetAddress) e2.nextElement();
	                  if(!inetAddress.isLoopbackAddress())
	                  {
	                	  ipAddresses.add(inetAddress);
	                  }
	                }
	              }
	            }
	          }
	        }
	      }
	      catch (Exception e)
	      {
	      }
	      return (InetAddress[])ipAddresses.toArray(new InetAddress[ipAddresses.size()]);
	}
	
	/**
	 * Prefers the first non-loopback address whose class is not Inet6Address, then the first IPv6
	 * one, then getLocalHost; returns null if getLocalHost itself throws.
	 */
	public static InetAddress getCurrentNodeAddress(){		
		InetAddress hostAddr=null;
		InetAddress hostAddrV6=null;
		try{
			hostAddr=InetAddress.getLocalHost();
			InetAddress[] addrStr=getCurrentNodeNonLoopbackAddresses();
			if(addrStr==null) return hostAddr;
			for(int i=0;i<addrStr.length;i++)
			{
				if(!addrStr[i].isLoopbackAddress())
				{
					if(!addrStr[i].getClass().getName().equals("java.net.Inet6Address"))
					{
						return addrStr[i];
					}
					else if(hostAddrV6==null)
					{
						hostAddrV6=addrStr[i];
					}
				}
			}
		}catch(Exception e1){}
		return hostAddrV6!=null?hostAddrV6:hostAddr;
	}
	
	/**
	 * Expands ${name} placeholders, looking each name up in prop first and then in the system
	 * properties, and substituting an empty string when neither has it; names cannot contain
	 * braces. The matcher walks the original text while each replacement rewrites every occurrence
	 * in message, so "${a}-${b}-${a}" with a=x and b unset becomes "x--x". A null message throws.
	 */
	public static String replaceWithSystemVariables(String message, Properties prop)
	{	
		Pattern p = Pattern.compile("\\$\\{([^\\{\\}]+)\\}");
		Matcher m = p.matcher(message);		
		while(m.find())
		{
			String key = m.group();
			String tmp = key.substring(2,key.length()-1);
			String value = null;
			if(prop!=null){
				value = prop.getProperty(tmp);
			}
			
			if(value == null) value = System.getProperty(tmp);
			if(value == null) value = "";
			if(value != null)
			{
				message = replaceAll(message,key,value,true);
			}
		}
		return message;
	}
	/**
	 * Literal, non-regex replacement of every occurrence of replaceStr in srcStr by strToReplace,
	 * scanning left to right without rescanning inserted text. With caseSensitive false the search
	 * runs on a lower-cased copy while text is copied from the original, so
	 * replaceAll("aXbx","x","-",false) gives "a-b-".
	 */
	public static final String replaceAll(String srcStr,String replaceStr,String strToReplace,boolean caseSensitive)
    {
       StringBuffer result=new StringBuffer();
       int index=-1;
       String tmpStr = caseSensitive?srcStr:srcStr.toLowerCase();
       replaceStr = caseSensitive?replaceStr:replaceStr.toLowerCase();
       while((index = tmpStr.indexOf(replaceStr))>=0)
       {
            result.append(srcStr.substring(0,index));
            result.append(strToReplace);
            srcStr = srcStr.substring(index+replaceStr.length(),srcStr.length());
            tmpStr = caseSensitive?srcStr:srcStr.toLowerCase();
       }
       if(srcStr.length()>0) result.append(srcStr);
       return result.toString();
    }
	
	/**
	 * Marks this node process-only when it is clustered and admitted by a non-empty
	 * cluster.allowedMasters, or else by a non-empty cluster.allowedProcessors; a node admitted
	 * only because a list is empty stays false. An allowed master whose list position is above 0
	 * is also flagged as waiting master, and this method never clears that flag.
	 */
	protected void updateProcessOnly(){
    	boolean result=false;
    	if(isCluster()){
    		String allowedMaster = getPropertiesManager().getProperty("cluster.allowedMasters","");    		
    		if(allowedMaster!=null && allowedMaster.length()>0 && isAllowedMaster())
			{
    			result=true;
                int index = getAllowedMasterIndex();
    			if(index>0){
    				isWaitingMaster = true;
    			}
			}
    		if(!result){
	    		String allowedPrcoessor = getPropertiesManager().getProperty("cluster.allowedProcessors","");
	    		if(allowedPrcoessor!=null && allowedPrcoessor.length()>0 && isAllowedProcessor())
				{
					result=true;
				}
    		}
    	}
    	isProcessOnly=result;
    }
	
	/**
	 * Consecutive updateMaster calls that saw cluster.master unchanged; compared with the takeover
	 * threshold.
	 */
	protected int lastMasterChangedCounter = 0;
	/**
	 * Re-evaluates the cluster role and returns true when isMaster changed. Under dynamic
	 * allocation a node that is neither allowed master nor allowed processor is demoted without
	 * looking at the files; runner nodes, and nodes that are not allowed masters while
	 * cluster.shouldCheckForMaster is off, are demoted too; other cluster nodes run the file
	 * election. Outside a cluster the node is master.
	 */
	public synchronized boolean checkForUpdateMaster(){
        boolean lastMaster = isMaster();
		if(isCluster())
        {
            isProcessor  = isProcessor();
            boolean checkFormaster = true;
            if(isDynamicAllocation() && !isAllowedMasterOrProcessor()) {
                isMaster   = false;
                checkFormaster = false;
            }
            if(checkFormaster){
                if(!isRunnerNode() && (isAllowedMaster() || shouldCheckForMaster())){
                    updateMaster();
                } else {
                    isMaster   = false;
                }
            }
            updateProcessOnly();

        }
        else
        {
            isMaster = true;
        }

		return lastMaster!= isMaster();
	}
	
	/**
	 * Master heartbeat: touches cluster.master so other nodes see its modification time advance;
	 * does nothing for a non-master or when the file is absent.
	 */
	public synchronized void updateMasterFileTimestamp(){
		 File f = new File(ZALMERIO_ROOT_PATH+"conf/general/cluster/cluster.master");
		 if(f.exists()&&isMaster){				 
			 f.setLastModified(System.currentTimeMillis());				 
		 }
	}
	
	/**
	 * Per-node heartbeat: touches conf/general/cluster/<uid>.zalmerioNode, creating it on first
	 * use; a creation failure is logged, not thrown.
	 */
	public synchronized void updateKeepAliveFileTimestamp(){
		String machineNameUid = getMachineNameUid();
		 File f = new File(ZALMERIO_ROOT_PATH+"conf/general/cluster/"+machineNameUid+Configuration.CLUSTER_KEEP_ALIVE_FILE_SUFFIX);
		 if(f.exists()){				 
			 f.setLastModified(System.currentTimeMillis());
		 }
		 else
		 {
			 try{
				 f.createNewFile();
			 }catch(IOException e){
				 Logger log = Logger.getLogger(getClass());
				 log.error("Failed to create keep alive file for instance "+machineNameUid,e);
			 }
		 }
	}
	
	/**
	 * Returns the modification time of that node's keep-alive file, or -1 when the node has never
	 * written one.
	 */
	public long getKeepAliveFileTimestamp(String machineNameUid){
        File f = new File(ZALMERIO_ROOT_PATH+"conf/general/cluster/"+machineNameUid+Configuration.CLUSTER_KEEP_ALIVE_FILE_SUFFIX);
        if(f.exists()){
           return f.lastModified();
        }
        return -1;
   }
	/**
	 * True when the named node currently holds a .masterNode file.
	 */
	public boolean isMasterFile(String machineNameUid){
        File f = new File(ZALMERIO_ROOT_PATH+"conf/general/cluster/"+machineNameUid+Configuration.CLUSTER_FILE_SUFFIX);
        return f.exists();
	   }
	
	
	public boolean isFirstNotMasterThatAllowedMaster(){
        String allowedMasters = getPropertiesManager().getProperty("cluster.allowedMasters");
        if(allowedMasters!=null && allowedMasters.length()>0)
        {
            String[] allowedMastersArr = allowedMasters.split(",");
            
            if(allowedMastersArr.length == 1)
            {
                return isMaster;     
            }
            String allowedMaster = null;
            String machineNameUid = getMachineNameUid();
            boolean found = false;
            long time=getPropertiesManager().getPropertyAsLong("cluster.keepAliveTimeout",1000*60*5);
            if(time<=0)//no specific keep alive timeout, use the settings of other fields
            {
            	return isMaster;
            }            
            for(int i=0;i<allowedMastersArr.length;i++)
            {
                allowedMaster = allowedMastersArr[i].trim();
                if(!isMasterFile(allowedMaster)){
	                if(allowedMaster.equals(machineNameUid))
	                {
	                    found=true;
	                    break;
	                }
	                else {
                		long keepAliveTime = getKeepAliveFileTimestamp(allowedMaster);
                		
                		// A node without a keep-alive file has -1 here and counts as not alive.
                		if(keepAliveTime > 0 && (System.currentTimeMillis() - keepAliveTime)<time){
                			return false;
                		}
	                }
                }
            }
            if(!found)
            {
	                return isMaster();
            }
            
            return true;
        }
        return isMaster;
    }
    /**
     * File-based master election. A master touches cluster.master on every call; other nodes count
     * consecutive calls on which its modification time did not move and take over once the count
     * exceeds a threshold. An allowed master can also take over at once when every node file
     * present belongs to a later entry of cluster.allowedMasters. A takeover runs under
     * cluster.lock, deletes the IP-named and .masterNode files and creates this node's
     * .masterNode. Errors are logged, never thrown.
     */
    public synchronized void updateMaster()
	{
		try
		{
			boolean getMaster = false;
			long oldTime = 0;
			File f = new File(ZALMERIO_ROOT_PATH+"conf/general/cluster/cluster.master");
			String machineNameUid = getMachineNameUid();
            String clusterFilePath = ZALMERIO_ROOT_PATH+"conf/general/cluster/"+machineNameUid+Configuration.CLUSTER_FILE_SUFFIX;
			if(f.exists())
			{
			
				// First sighting: a node restarted while owning a .masterNode keeps the role,
				// unless more than one node file exists, in which case it gives the role up and
				// deletes its own file.
				if(lastMasterChanged==0){
					lastMasterChanged = f.lastModified();					
					isMaster = new File(clusterFilePath).exists();//indicates that this uid was already master
                    File[] files = getClusterIPFiles(); 
                    if(files!=null && files.length >1 && isMaster)
                    {
                        isMaster = false;
                        new File(clusterFilePath).delete();
                    }					
				}				
				else
				{
					// Missed heartbeat. Default thresholds are 1 for an allowed master, 2 for a
					// waiting master unless cluster.takeOverAttempts.waitingMaster is set to
					// something other than -1, 3 for a listed processor and 5 otherwise; -1
					// disables takeover. A listed processor takes over on the fourth unchanged
					// call after the first sighting, when the counter reaches 4 and exceeds 3.
					if(!isMaster && lastMasterChanged == f.lastModified())
					{
						lastMasterChangedCounter++;
						int takeOverAttempts = 1;
						if(isAllowedMaster()){
							takeOverAttempts = getPropertiesManager().getPropertyAsInt("cluster.takeOverAttempts.allowedMaster",1);
							
							if(isWaitingMaster()){
								int waitingMaster = getPropertiesManager().getPropertyAsInt("cluster.takeOverAttempts.waitingMaster",-1);
								if(waitingMaster==-1) takeOverAttempts ++;
							}
						}
						else if(isAllowedProcessor(true))
						{
							takeOverAttempts = getPropertiesManager().getPropertyAsInt("cluster.takeOverAttempts.allowedProcessor",3);
						}
						else{
							takeOverAttempts = getPropertiesManager().getPropertyAsInt("cluster.takeOverAttempts.notAllowedMaster",5);
						}
						if(takeOverAttempts > -1 && lastMasterChangedCounter > takeOverAttempts )
						{
							lastMasterChangedCounter = 0;
							getMaster = true;
							oldTime = f.lastModified();
						}
					}
					else if(!isMaster && isAllowedMaster()){	
						// The heartbeat moved and this node is an allowed master: it pre-empts
						// only if no node file belongs to an allowed master at or ahead of its own
						// position. With "A,B", node A seeing only B.masterNode compares 0 with 1
						// and takes over; node B seeing A.masterNode does not.
						File[] files = getClusterIPFiles();
						if(files!=null)
						{
							boolean canTakeMaster = true;
							int index = getAllowedMasterIndex(machineNameUid);
							for(int i=0;i<files.length;i++)
							{
                                if(isAllowedMaster(files[i].getName())){//below only allowed masters
    								int masterIndex = getAllowedMasterIndex(files[i].getName());
    								if(index>=masterIndex)
    								{
    									canTakeMaster = false;
    									break;
    								}
                                }
							}
							getMaster = canTakeMaster;
							oldTime = f.lastModified();
						}
					}else if(isMaster && !(new File(clusterFilePath).exists()))
                    {
                            isMaster=false;//someone else deleted the master file
                            lastMasterChanged = f.lastModified();
                            lastMasterChangedCounter = 0;
                    }
                    else{						
						// A moving heartbeat from another master resets the miss count.
						lastMasterChanged = f.lastModified();
						lastMasterChangedCounter = 0;
					}
				}
				if(isMaster){					
					f.setLastModified(System.currentTimeMillis());
				}
			}
			else
			{
				// No cluster.master at all means no master has run yet, so this node tries to
				// become one.
				getMaster = true;
			}
			if(getMaster)
			{
				ZalmerioFileLock fileLock = new ZalmerioFileLock(ZALMERIO_ROOT_PATH+"conf/general/cluster/cluster.lock");
				try{
					// Inside the lock, oldTime guards against a race: if cluster.master was
					// created or touched after this node decided, which includes oldTime still
					// being 0 because the file was missing then, the takeover is abandoned.
					if(fileLock.createFileLock()){//lock until release--i.e master is created
						boolean contin = true;
						if(!f.exists()){
							f.createNewFile();
						}
						else
						{
							if(oldTime != f.lastModified()) 
							{
								contin=false;
							}
							else
							{ 		
								f.setLastModified(System.currentTimeMillis());
							}
						}
						if(contin){
							//remove ip files from other machines
							File[] files = getClusterIPFiles();
							if(files!=null && files.length>0)
							{
								for(int i=0;i<files.length;i++){
									if(!files[i].delete()){
										Logger log = Logger.getLogger(getClass());
										log.error("Failed to delete file "+files[i]);										
									}
								}
							}
                            //write new master ip file
                            new File(clusterFilePath).createNewFile();
                            isMaster = true;					
							
						}
					}
				}catch(Exception e){
					Logger log = Logger.getLogger(getClass());
					log.error("Failed to create cluster master",e);
				}
				finally{
					// The lock is released in every outcome, whatever createFileLock returned.
					fileLock.releaseFileLock();
			    }
			}
		}catch(Exception e)
		{
			Logger log = Logger.getLogger(getClass());
			log.error("Failed to update cluster master",e);
		}
	}
	/**
	 * Returns the uid stored in zalmerioUID.prop in zalmerio.user.dir, or in user.dir when that
	 * property is unset, and creates and stores a new one when the file is missing or unreadable
	 * or its uid is empty.
	 */
	public static synchronized String updateCustomUid(){
		String customUid=null;
		String userDir = System.getProperty("zalmerio.user.dir");
		if(userDir == null || userDir.length()==0){
			userDir = System.getProperty("user.dir");
		}
		if(userDir!=null && userDir.length() >0){
			File f = new File(userDir);
			if(f.exists()){
				f = new File(f,"zalmerioUID.prop");
				if(f.exists()){
					Properties p = new Properties();		
					FileInputStream input = null;				
					try
					{								
						input = new FileInputStream(f);
						if(input!=null) p.load(input);
					}
					catch(Exception e){e.printStackTrace();}
					finally{
						if(input!=null) try{input.close();}catch(Exception e){}
					}		
					customUid = p.getProperty("uid");
				}	
			}
		}
		if(customUid==null || customUid.length()==0){
			customUid = createCustomUid();
		}
		return customUid;
	}
	
	/**
	 * Builds "<current millis>-<random long>"; a negative random value gives a double hyphen such
	 * as "123--456". It writes the uid, and the IP in machineName when set, to zalmerioUID.prop in
	 * the same directory, replacing the file; on a write failure the uid is still returned but not
	 * kept.
	 */
	public static synchronized String createCustomUid(){
		StringBuffer buffer = new StringBuffer();
		buffer.append(System.currentTimeMillis());
		buffer.append("-");
		buffer.append(rand.nextLong());
		String result = buffer.toString();
		String userDir = System.getProperty("zalmerio.user.dir");
		if(userDir == null || userDir.length()==0){
			userDir = System.getProperty("user.dir");
		}
		if(userDir!=null && userDir.length() >0){
			File f = new File(userDir);
			if(f.exists()){
				f = new File(f,"zalmerioUID.prop");
				Properties prop = new Properties();
				prop.setProperty("uid", result);
				if(machineName!=null){
					prop.setProperty("ip", machineName);
				}
				
				FileOutputStream out = null;
				try{
					out = new FileOutputStream(f);
					prop.store(out,"This is a uid file");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					try{
						if(out!=null) out.close();
					}
					catch(Exception e){}
				}		
			}	
		}
		return result;
	}
   
	protected File[] getClusterIPFiles()
    {
            File[] files = new File(ZALMERIO_ROOT_PATH+"conf/general/cluster/").listFiles(new FileFilter() {
                public boolean accept(File f) {                    
                    if (f.isFile())
                    {
                    	String name = f.getName();
                    	return name.matches("\\d+\\.\\d+\\.\\d+\\.\\d+(-.*)?")
                                 || (f.getName().endsWith(".masterNode"));
                    }
                    return false;                                 
                }
            });
            return files;
    }
	
	public static  void setProperties(Properties _prop)
	{
		conf=_prop;
	}
	/**
	 * Reads the shared set installed by setProperties or the constructor.
	 */
	public static String getProperty(String key)
	{
		return conf.getProperty(key);
	}
	/**
	 * Creates only the last path element with mkdir, so its parent must already exist; blank input
	 * and any failure are ignored.
	 */
	public static void verifyAndCreateDirectory(String dir)
	{
		if(dir==null||dir.trim().equals("")) return;
		try
		{
		  File f=new File(dir);
		  if(!f.isDirectory()) f.mkdir();
		}
		catch(Exception e){}
	}
	public static void verifyAndCreateDirectories(String[] dirs)
	{
		if(dirs==null||dirs.length==0) return;
		for(int i=0;i<dirs.length;i++)
		{
			verifyAndCreateDirectory(dirs[i]);
		}
	}
	
	/**
	 * Applies the ZalmeRioConfig element, in an order the later steps need: the properties manager
	 * is built first because the cluster checks read cluster.* settings from it, the DataUpgrade
	 * class named in the element receives the element through upgradeBasicConfiguration before the
	 * other managers are built, and the runner flag is loaded before isCluster() is consulted. The
	 * element must contain DataUpgrade and SecurityConfig children carrying a class attribute.
	 */
	public void setConfiguration(Element elem)
	{
		String isEm = (String)elem.getAttribute(IS_EMBEDED_ATT);
		if(isEm!=null && !isEm.trim().equals("")) 
			isEmbeded=Boolean.valueOf(isEm).booleanValue();
		updatesUrl="http://updates.example/product/updates.jsp";
		zalmerioAsService = elem.getAttribute(ZALMERIO_AS_SERVICE_ATT);
		
		// An empty baseUrl attribute is stored as null and leaves the URL open to setBaseURL.
		baseUrl = elem.getAttribute(BASE_URL_ATT);
		if(baseUrl!=null && baseUrl.length() > 0){
			customBaseUrl=true;
		}	
		else
		{
			baseUrl = null;
		}
		propertiesManager=new PropertyManager();
		propertiesManager.setConfiguration(elem);
		Element upgradeElem = (Element)elem.getElementsByTagName("DataUpgrade").item(0);
		dataUpgrade=(DataUpgradeModel)ClassResourceManager.createObject(upgradeElem.getAttribute("class"));
		dataUpgrade.upgradeBasicConfiguration(elem);
		
		loadIsRunnerNode();
		String clusterUrl=(String)elem.getAttribute(CLUSTER_ATT);
        isCluster = clusterUrl!=null && clusterUrl.equals("true");
        // Clustered nodes run the election now unless they are runners, or neither allowed masters
        // nor set to check for a master; those start as non-master.
        if(isCluster()){
            isProcessor  = isProcessor();
            if(!isRunnerNode() && (isAllowedMaster() || shouldCheckForMaster()))
    		{
                updateMaster();
    		}
            else 
            {
            	isMaster = false;
            }
        }
        updateProcessOnly();        
		uiResourcesManager=new UIResourceManager();
		uiResourcesManager.setConfiguration(elem);
		ftpConfig=new FtpConfig();
		ftpConfig.setConfiguration(elem);
		dbConfig=new DbConfig();
		dbConfig.setConfiguration(elem);
		classManager = new ClassResourceManager();
		classManager.setConfiguration(elem);
		Element securityElem = (Element)elem.getElementsByTagName("SecurityConfig").item(0);
		securityConfigurator=(SecurityConfigurator)ClassResourceManager.createObject(securityElem.getAttribute("class"));
		securityConfigurator.setConfiguration(securityElem);
		mailManager=new MailConfig();
		mailManager.setConfiguration(elem);
		snmpManager=new SNMPConfig();
		snmpManager.setConfiguration(elem);
		
		updateBuildNumber();
	}

	/**
	 * Reads build, default "0", and version, default empty, from conf/ui/strings/info.properties
	 * under the root; a missing file keeps the previous values, which start empty.
	 */
	private void updateBuildNumber()
	{
		File buildNumberFilePathFile = new File(ZALMERIO_ROOT_PATH+"conf/ui/strings/info.properties").getAbsoluteFile();
		
		if(buildNumberFilePathFile.exists())
		{
			InputStream is = null;
			try {
				is = new FileInputStream(buildNumberFilePathFile);
				
				if(is != null)
				{
					Properties infoProp = new Properties();
					infoProp.load(is);
				
					buildNumber=infoProp.getProperty("build","0");
					buildVersion=infoProp.getProperty("version","");
				}
			} catch (Exception e) {
				Logger log = Logger.getLogger(getClass());
				log.error("Failed to read build number file "+buildNumberFilePathFile.getAbsolutePath(), e);
			}
			finally
			{
				if(is != null)
				{
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
	public String getBuildNumber()
	{		
	    return buildNumber;
	}

	public String getBuildVersion()
    {       
        return buildVersion;
    }

    public String getFullBuildVersion()
    {
        return getFullBuildVersion(getBuildVersion(),getBuildNumber());
    }

    public static String getFullInnerBuildVersion()
    {
        return getFullBuildVersion(getInnerBuildVersion(),getInnerBuildNumber());
    }

    /**
     * Joins version and build with a hyphen, or returns the build alone when version is null or
     * empty: ("7.1","1234") gives "7.1-1234", ("","1234") gives "1234".
     */
    public static String getFullBuildVersion(String version,String build)
    {
        StringBuilder builder = new StringBuilder();
        if(version!=null && version.length() > 0 )
        {
            builder.append(version);
        }
        if(!builder.isEmpty()) builder.append("-");
        builder.append(build);
        return builder.toString();
    }

    /**
     * Both inner values come from one file, so loading through getInnerBuildNumber fills the
     * version as well.
     */
    public static String getInnerBuildVersion()
    {
        if(innerBuildVersion==null){
            getInnerBuildNumber();
        }
        return innerBuildVersion;
    }

    /**
     * Double-checked lazy load from info.properties under the local root, falling back to
     * info.properties on the class path; if neither is readable the fields stay null and the next
     * call tries again.
     */
    public static String getInnerBuildNumber()
    {
    	if(innerBuildNumber==null){
	    	synchronized (innerBuildNumberLock)
	    	{
		    	if(innerBuildNumber==null){
			    	InputStream in=null;
			    	try {
						in=new FileInputStream(Configuration.ZALMERIO_LOCAL_ROOT+"/conf/ui/strings/info.properties");
					} catch (Throwable e) {}
			    	if(in==null){
			    		in = Configuration.class.getClassLoader().getResourceAsStream("info.properties");
			    	}
			    	if(in!=null){
			    	 Properties p = new Properties();
			    	 try{
						p.load(in);
	            		innerBuildNumber=p.getProperty("build");
	            		innerBuildVersion=p.getProperty("version");
					} catch (Exception e) {}
					finally{
						try{
						   if(in!=null) in.close();
						}
						catch(Exception e){}
					}	    	
			    	}
		    	}
	    	}
    	}
    	return innerBuildNumber;
    }
	
	/**
	 * Re-applies a changed ZalmeRioConfig element: recomputes the runner flag, cluster membership
	 * and master role, and rebuilds the UI, mail, SNMP, FTP, DB and properties managers. The
	 * data-upgrade, class and security managers, the process-only state and the build data keep
	 * the values set by setConfiguration.
	 */
	public void reloadConfiguration(Element elem)
	{		
        loadIsRunnerNode();
		String clusterUrl=(String)elem.getAttribute(CLUSTER_ATT);
        isCluster = clusterUrl!=null && clusterUrl.equals("true");
        if(isCluster()){
            isProcessor  = isProcessor();
            if(!isRunnerNode() && (isAllowedMaster() || shouldCheckForMaster()))
    		{
                updateMaster();
    		}
            else 
            {
            	isMaster = false;
            }
        }	
		uiResourcesManager=new UIResourceManager();
		uiResourcesManager.setConfiguration(elem);
		mailManager=new MailConfig();
		mailManager.setConfiguration(elem);
		snmpManager=new SNMPConfig();
		snmpManager.setConfiguration(elem);
		ftpConfig=new FtpConfig();
		ftpConfig.setConfiguration(elem);
		dbConfig=new DbConfig();
		dbConfig.setConfiguration(elem);
		propertiesManager=new PropertyManager();
		propertiesManager.setConfiguration(elem);
	}
	/**
	 * Leaves isRunnerNode unchanged when zalmerioInit.prop cannot be read; any value other than
	 * "true", after trimming, clears it.
	 */
	protected void loadIsRunnerNode() {
		Properties prop = getZalmeRioInitProp();
        if(prop != null) {
        	String isRunnerNodeStr = prop.getProperty("isRunnerNode", "false");
            isRunnerNode = isRunnerNodeStr!=null && isRunnerNodeStr.trim().equals("true");
        }
	}
	/**
	 * Passes a null migration path, so the migration keys already in the file are left as they
	 * are.
	 */
	public void saveZalmeRioInitProp(String externalConfigurationPath) throws Exception{
		saveZalmeRioInitProp(externalConfigurationPath,null, MIGRATION_MIGRATE_DATA,MIGRATION_STATUS);
	}
	public void saveZalmeRioInitProp(String externalConfigurationPath, String migrationPath, boolean migrationMigrateData, int migrationStatus) throws Exception{
		saveZalmeRioInitProp(externalConfigurationPath,migrationPath,migrationMigrateData,migrationStatus,-1);
	}
	
	/**
	 * Rewrites zalmerioInit.prop with the home root path (empty when null), the current runner
	 * flag, and the recycle cron expression, service name and UI base URL as already stored in the
	 * file. Migration keys are written only with a non-null migrationPath. An agentMode of -1
	 * writes the instance's mode, and 0 while the instance runs a mode above 1 also keeps the
	 * instance's mode: with instance mode 3, passing 0 writes 3 and passing 1 writes 1.
	 */
	public void saveZalmeRioInitProp(String externalConfigurationPath, String migrationPath, boolean migrationMigrateData, int migrationStatus, int agentMode) throws Exception
	{

		Properties prop = getZalmeRioInitProp(true);
		if(externalConfigurationPath==null) externalConfigurationPath="";
		prop.setProperty("zalmerio.home.root.path", externalConfigurationPath);
		prop.setProperty("isRunnerNode",String.valueOf(isRunnerNode));//update always with current value of isRunnerNode
		String recycleCronExpression = getRecycleCronExpression(false, true,false);
		if(recycleCronExpression!=null){
			prop.setProperty(RECYCLE_CRON_EXPRESSION_PROP, recycleCronExpression);
		}
		String zalmeRioServiceName = getZalmeRioServiceName(false, true,false);
		if(zalmeRioServiceName!=null && zalmeRioServiceName.trim().length() > 0){
			prop.setProperty(ZALMERIO_SERVICE_NAME_PROP, zalmeRioServiceName);
		}
		String uiNodeBaseUrl= getUINodeBaseUrl(true, false);
		if(uiNodeBaseUrl!=null){
			prop.setProperty(UI_NODE_BASE_URL_PROP, uiNodeBaseUrl);
		}
		
		if(migrationPath!=null){
			prop.setProperty(MIGRATION_PATH_PROPERTY, migrationPath);
			prop.setProperty(MIGRATION_MIGRATE_DATA_PROPERTY,Boolean.toString(migrationMigrateData));
			prop.setProperty(MIGRATION_STATUS_PROPERTY,Integer.toString(migrationStatus));		
		}
		if(agentMode==AGENT_MODE_NONE && this.agentMode > AGENT_MODE_AGENT_ONLY){
			agentMode=this.agentMode;
		}
		if(agentMode!=-1){
			prop.setProperty(AGENT_MODE_PROPERTY,String.valueOf(agentMode));	
		}
		else if(this.agentMode!=-1){
			prop.setProperty(AGENT_MODE_PROPERTY,String.valueOf(this.agentMode));	
		}
		saveZalmeRioInitProp(prop);
	}	
	/**
	 * Overwrites the whole file in user.dir with prop; does nothing when user.dir is unavailable,
	 * and lets write errors propagate after closing the stream.
	 */
	private void saveZalmeRioInitProp(Properties prop) throws Exception
	{
		File zalmeRioInitPropFile = getZalmeRioInitPropFile();
	    if(zalmeRioInitPropFile!=null)
	    {
	    	FileOutputStream output = null;
			try
			{
			    output = new FileOutputStream(zalmeRioInitPropFile);
			    prop.store(output,"");
			}
			finally
			{
				if(output!=null) output.close();
			}			
	    }
	}
	
	/**
	 * Reads the file, or starts from an empty set when it is missing, then adds the key; the file
	 * is rewritten only when save is true, and a write failure is logged.
	 */
	public void setZalmerioInitPropValue(String key, String value, boolean save)
	{
	    Properties prop = getZalmeRioInitProp(true);
	    if(prop!=null)
	    {
	       prop.put(key, value);
	       if(save)
	       {
		       try
		       {
		    	   saveZalmeRioInitProp(prop);
		       }
		       catch(Exception e)
		       {
		    	   Logger log = Logger.getLogger(getClass());
		    	   log.error("Failed to save zalmerioInit.prop",e);
		       }
	       }
	    }
	    else
	    {
	    	Logger log = Logger.getLogger(Configuration.class);
	    	log.error("initProp is NULL - Cannot add key "+key, new Throwable());
	    }
	}
	/**
	 * Rewrites the file only when the key was present and save is true.
	 */
	public void removeZalmerioInitPropValue(String key, boolean save)
	{
	    Properties prop = getZalmeRioInitProp();
	    Object obj = null;
	    if(prop!=null)
	    {
	       obj = prop.remove(key);
	       if(obj!=null && save)
	       {
		       try 
		       {
		    	   saveZalmeRioInitProp(prop);
		       } 
		       catch (Exception e) 
		       {
		    	   Logger log = Logger.getLogger(getClass());
		    	   log.error("Failed to save zalmerioInit.prop", e);
		       }
	       }
	    }
	    else
	    {
	    	Logger log = Logger.getLogger(Configuration.class);
	    	log.error("initProp is NULL - cannot remove key "+key, new Throwable());
	    }
	}
	public static String getZalmeRioInitPropValue(String key)
	{
		return getZalmeRioInitPropValue(key, null);
	}
	/**
	 * A system property named with a zalmerio. prefix overrides the file: key agentMode is looked
	 * up as zalmerio.agentMode, while zalmerio.skin is used as is. Values are trimmed.
	 * defaultValue is returned only when zalmerioInit.prop could not be opened; with a readable
	 * file a missing key yields null.
	 */
	public static String getZalmeRioInitPropValue(String key, String defaultValue)
	{
		String envKey = key.startsWith("zalmerio.") ? key : "zalmerio."+key;
		if(System.getProperty(envKey)!=null){
			return System.getProperty(envKey).trim();
		}
	    Properties prop = getZalmeRioInitProp();
	    if(prop==null){
	       return defaultValue;
	    }    
	    String value = prop.getProperty(key);
	    if(value!=null){
	    	value=value.trim();
	    }
	    return value;
	}
	/**
	 * A missing value, or one that is not an integer, yields defaultValue, so agentMode=abc reads
	 * as the given default.
	 */
	public static int getZalmeRioInitPropValue(String key, int defaultValue)
    {    
	    String resultStr = getZalmeRioInitPropValue(key,Integer.toString(defaultValue));
	    if(resultStr==null) return defaultValue;
	    try
	    {
	    	return Integer.parseInt(resultStr);
	    }
	    catch(Exception e){}
	    return defaultValue;
    }
	/**
	 * Any value other than "true", ignoring case, reads as false; only a missing value yields
	 * defaultValue.
	 */
	public static boolean getZalmeRioInitPropValue(String key, boolean defaultValue)
    {    
	    String resultStr = getZalmeRioInitPropValue(key,Boolean.toString(defaultValue));
	    if(resultStr==null) return defaultValue;
	    try
	    {
	    	return Boolean.parseBoolean(resultStr);
	    }
	    catch(Exception e){}
	    return defaultValue;
    }
	
	
	protected static Properties getZalmeRioInitProp(){
		return getZalmeRioInitProp(false);
	}
	/**
	 * Loads zalmerioInit.prop from user.dir; returns null when the file cannot be opened unless
	 * create asks for an empty set instead, and a load that fails partway returns what was read.
	 */
	protected static Properties getZalmeRioInitProp(boolean create){
		Properties prop = null;
		File zalmeRioInitPropFile = getZalmeRioInitPropFile();
	    if(zalmeRioInitPropFile!=null)
	    {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(zalmeRioInitPropFile);
				prop = new Properties();
			    prop.load(fis);
			} catch (Exception e) {  
			}
			finally{
				if(fis!=null) try {fis.close();} catch (Exception e) {}
			}
	    }
	    if(prop==null && create){
	    	prop = new Properties();
	    }
	    return prop;
	}
	/**
	 * Returns user.dir/zalmerioInit.prop whether or not the file exists, or null when user.dir is
	 * unset or not on disk.
	 */
	protected static File getZalmeRioInitPropFile(){
		File zalmeRioInitPropFile = null;
		File propDir = null;
		String userDir = System.getProperty("user.dir");
		if(userDir!=null && userDir.length() >0)
		{
			propDir = new File(userDir);
			if(!propDir.exists()){
				propDir = null;
			}
		}
		if(propDir!=null){
			zalmeRioInitPropFile = new File(propDir,"zalmerioInit.prop");
		}
		return zalmeRioInitPropFile;
	}
	/**
	 * Loads the file named by getZalmeRioPropDefFile; null when it cannot be opened, and a later
	 * read failure is logged.
	 */
	protected static Properties getZalmeRioPropDef()
	{
	    Properties prop = null;
	    File zalmeRioPropDefFile = getZalmeRioPropDefFile();
	    if(zalmeRioPropDefFile!=null)
	    {
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(zalmeRioPropDefFile);
				prop = new Properties();
			    prop.load(fis);
			}
			catch(Exception e){	
				Logger log = Logger.getLogger(Configuration.class);
		    	log.error("Failed to get zalmerioPropDef",e);			
			}
			finally
			{
				if(fis!=null) try {fis.close();} catch (Exception e) {}
			}
	    }
	    return prop;
	}
	/**
	 * Resolves zalmerioInit.prop inside the absolute root directory, or null when that directory
	 * does not exist.
	 */
	protected static File getZalmeRioPropDefFile()
	{
		File zalmeRioPropDefFile = null;
		File propDir = new File(ZALMERIO_ROOT_PATH).getAbsoluteFile();
		if(!propDir.exists()){
			propDir = null;
		}
		if(propDir!=null){
			zalmeRioPropDefFile = new File(propDir,"zalmerioInit.prop");
		}
		return zalmeRioPropDefFile;
	}
	/**
	 * Looks up zalmerio.skin as a system property, then in zalmerioInit.prop, then in
	 * ZalmerioPropDef.properties under the root; returns null if anything throws or no source has
	 * it.
	 */
	private static String getZalmerioSkin()
	{
		try
		{
			String skin = getZalmeRioInitPropValue(ZALMERIO_SKIN_PROPERTY);
			if(skin==null || skin.isEmpty())
			{
				Properties properties = loadProperties(ZALMERIO_ROOT_PATH+"conf/general/ZalmerioPropDef.properties");
				skin = properties.getProperty(ZALMERIO_SKIN_PROPERTY);
			}
			return skin;
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns an empty set for a missing file and whatever was read for an unreadable one; errors
	 * are not reported.
	 */
	private static Properties loadProperties(String path)
	{
		File propFile = new File(path).getAbsoluteFile();
		FileInputStream fis = null;
	    Properties props = new Properties();
	    if(propFile.exists()) 
	    {
	    	try {
	    		fis = new FileInputStream(propFile);
				props.load(fis);
			} catch (IOException e) {
			}
	    	finally{
				if(fis != null) try {fis.close();} catch (IOException e) {}
			}
	    }
	    return props;
	}
	/**
	 * Serializes the configuration back into a ZalmeRioConfig element for saveConfiguration: the
	 * fixed version, update URL, service value, cluster flag and, only when it came from
	 * configuration, the base URL, then the mail, FTP, DB, UI, DataUpgrade, properties and
	 * SecurityConfig children. The DataUpgrade and SecurityConfig children record their
	 * implementing class names so setConfiguration can recreate them.
	 */
	public Element getConfiguration(Document doc)
	{
		Element confelem=doc.createElement(CONF_TAG);
		confelem.setAttribute(VERSION_TAG, ZALMERIO_VERSION);
		confelem.setAttribute(UPDATE_CHECK_URL_ATT, updatesUrl);
		confelem.setAttribute(ZALMERIO_AS_SERVICE_ATT, zalmerioAsService);
		if(customBaseUrl){
			confelem.setAttribute(BASE_URL_ATT, baseUrl);
		}
		confelem.setAttribute(CLUSTER_ATT, String.valueOf(isCluster));
		Element elem =mailManager.getConfiguration(doc);
		confelem.appendChild(elem);
		
		Element felem = ftpConfig.getConfiguration(doc);
		confelem.appendChild(felem);
		
		Element dbelem =dbConfig.getConfiguration(doc);
		confelem.appendChild(dbelem);
		
		Element uiElem = uiResourcesManager.getConfiguration(doc);
		confelem.appendChild(uiElem);
		
		Element upgradeElem = doc.createElement("DataUpgrade");
		upgradeElem.setAttribute("class",dataUpgrade.getClass().getName());
		confelem.appendChild(upgradeElem);
		
		Element pe =propertiesManager.getConfiguration(doc);
		confelem.appendChild(pe);
		
		Element securityElem = doc.createElement("SecurityConfig");
		securityElem.setAttribute("class",securityConfigurator.getClass().getName());
		securityConfigurator.updateConfiguration(doc,securityElem);
		confelem.appendChild(securityElem);
		
		return confelem;
	}
	public boolean isEmbeded(){return isEmbeded;}
	public MailConfig getMailConfigurationManager(){return mailManager;}
	public SNMPConfig getSNMPConfigurationManager(){return snmpManager;}
	public ClassResourceManager getClassResourceManager(){return classManager;}	
	public DefaultColorConfig getDefColorMgr(){ return uiResourcesManager.getColorsManager().getDefColorMgr();}
	public static String getVersion(){return ZALMERIO_VERSION;}	
	public DataUpgradeModel getDataUpgradeModel(){return dataUpgrade;}
	public PropertyManager getPropertiesManager(){return propertiesManager;}
	public SecurityConfigurator getSecurityConfigurator(){return securityConfigurator;}
	public static UIResourceManager getUiResourcesManager() {return uiResourcesManager;}
	
	/**
	 * Asks the update URL for the latest version, adding zalmerioType as a query parameter after ?
	 * or & depending on whether a query is already present: "u" becomes "u?zalmerioType=Server"
	 * and "u?a=1" becomes "u?a=1&zalmerioType=Server". Returns the first response line trimmed, or
	 * null on any failure or an empty response.
	 */
	public String getAvailableVersion()
	{
		try
		{
			if(updatesUrl == null){
				updatesUrl = "";
			}
			String urlPath = updatesUrl;
			if(urlPath.indexOf("?")==-1){
				urlPath+="?";
			}
			else{
				urlPath+="&";
			}
			urlPath+="zalmerioType="+getZalmerioType();
			URL url = new URL(urlPath);
			URLConnection con = url.openConnection();
	        if(con==null) return null;
	        
	        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
	               
	        String availver = in.readLine();
	        if(availver!=null) availver=availver.trim();
	        in.close();
			
	        return availver;
		}catch(Exception e)
		{
			
		}
		return null;
	}	
	
	/**
	 * Compares as strings, not as numbers: with type version "7", "8" is newer while "7" and "6"
	 * are not.
	 */
	public boolean isNewerVersion(String  version)
	{
		if(version==null) return false;
		if(getZalmerioTypeVersion().compareTo(version)<0) return true;
		return false;
	}
	
	/**
	 * Loads the node's settings in sequence: outside WAR mode it reads zalmerioSystem.properties
	 * and runZalmeRio.prop from the working directory, then parses Zalmerio.xml and applies it
	 * through setConfiguration, then merges a one-time install.prop into zalmerioInit.prop. A
	 * failure to load Zalmerio.xml sets CONF_FILE_NOT_LOADED_TYPE; failures with the optional
	 * files are ignored.
	 */
	public void initConfiguration()
	{
		FileInputStream fi=null;		
		try
		{
			if(!isWar)
			{
				File f = new File("zalmerioSystem.properties").getAbsoluteFile();
				if(f.exists())
				{
					fi=new FileInputStream(f);
					systemProperties.load(fi);
				}
			}
		}
		catch(Throwable e)
		{
		}
		finally
		{
			if(fi!=null) try{fi.close();}catch(Throwable e){}
		}

        //runZalmeRio.prop may limit the number of processors used
		
		fi=null;		
		try
		{
			if(!isWar)
			{
				File f = new File("runZalmeRio.prop").getAbsoluteFile();
				if(f.exists())
				{
					fi=new FileInputStream(f);
					Properties runProp = new Properties();
					runProp.load(fi);
					// A cpus range "first-last" caps the processor count at last-first+1: "0-3"
					// gives 4, applied only when below the JVM's count; any other form, or a
					// non-number, is ignored.
					String cpus = runProp.getProperty("cpus");
					if(cpus!=null && cpus.length()>0){
						String[] cpusNums = cpus.split("-");
						if(cpusNums.length == 2){
							int num1 = Integer.parseInt(cpusNums[0]);
							int num2 = Integer.parseInt(cpusNums[1]);
							int numOfCpus = (num2-num1)+1;
							if(numOfCpus>0){
								if(numOfCpus < availableProcessors){
									availableProcessors = numOfCpus;
								}
							}
						}
					}	                
				}
			}
		}
		catch(Throwable e)
		{
		}
		finally
		{
			if(fi!=null) try{fi.close();}catch(Throwable e){}
		}
		fi=null;	
		try
		{
			fi=new FileInputStream(ZALMERIO_CONF_PATH);	
			DocumentBuilder builder=XMLUtil.createDocumentBuilder();
		    Document doc=builder.parse(fi);
		    if (doc!=null)
		    {
				NodeList list = doc.getElementsByTagName("ZalmeRioConfig");
				setConfiguration((Element)list.item(0));				
		    }
		    // Recording the file time lets isConfigurationChanged skip the version just loaded.
		    lastChanged=new File(ZALMERIO_CONF_PATH).lastModified();
		}
		catch(Exception e)
		{	
			errorType=CONF_FILE_NOT_LOADED_TYPE;	
			e.printStackTrace();
		}	
		finally
		{
			try{if(fi!=null) fi.close();}catch(Exception e1){}
		}
		if(ZalmerioSystemInfo.isWindows())
		{
			isLibLoaded=false;		
		}				

		// install.prop is consumed once: its service name replaces a different stored one, its
		// agent mode is added only when none is stored, and, provided user.dir resolves, the file
		// is deleted afterwards even if merging failed.
		File installPropFile = new File(INSTALL_PROP_FILE_NAME);
		if(installPropFile.exists()){
			File zalmeRioInitPropFile = getZalmeRioInitPropFile();
			if(zalmeRioInitPropFile!=null)
			{	
				Properties prop = new Properties();
				boolean needToSave = false;
				FileInputStream fis = null;
				
				try
				{
					if(zalmeRioInitPropFile.exists()){
						fis = new FileInputStream(zalmeRioInitPropFile);
						prop.load(fis);
						fis.close();
					}
					
					fis = new FileInputStream(installPropFile);
					Properties installProp = new Properties();
					installProp.load(fis);
					String zalmeRioServiceName = installProp.getProperty(ZALMERIO_SERVICE_NAME_PROP);
					if(zalmeRioServiceName!=null){
						zalmeRioServiceName = zalmeRioServiceName.trim();
					}
					if(zalmeRioServiceName!=null && zalmeRioServiceName.length() > 0 &&
							(!prop.containsKey(ZALMERIO_SERVICE_NAME_PROP) ||
									!zalmeRioServiceName.equals(prop.getProperty(ZALMERIO_SERVICE_NAME_PROP)))){
						prop.put(ZALMERIO_SERVICE_NAME_PROP, zalmeRioServiceName);
						needToSave=true;
					}
					String agentMode = installProp.getProperty(AGENT_MODE_PROPERTY);	
					if(agentMode!=null){
						agentMode = agentMode.trim();
					}
					if(agentMode !=null && agentMode.length() > 0 && !prop.containsKey(AGENT_MODE_PROPERTY))
					{
						prop.put(AGENT_MODE_PROPERTY, agentMode);
						needToSave = true;
					}

					if(needToSave){
						saveZalmeRioInitProp(prop);
						// The install.prop agent mode is applied to this instance only when
						// something was saved; a non-numeric value is ignored.
						if(agentMode !=null && agentMode.length() > 0){
							try{
								setAgentMode(Integer.parseInt(agentMode));
							}
							catch(Exception e){}
						}
					}
				}
				catch(Throwable e)
				{
				}
				finally
				{
					if(fis!=null) try{fis.close();} catch (IOException e) {}
					installPropFile.delete();
				}
			}
		}
    }
	
    /**
     * Migration status -1 means none recorded; between that and
     * MIGRATION_STATUS_AFTER_FIRST_COLLECTION a migration is in progress, and scheduled tasks and
     * collection jobs wait until the status reaches that value.
     */
    public static boolean isMigrating(){
    	return MIGRATION_STATUS!=-1 && MIGRATION_STATUS<DataUpgrade4_4To4_5.MIGRATION_STATUS_AFTER_FIRST_COLLECTION;
    }
    public static boolean canRunScheduledTasks(){
    	return MIGRATION_STATUS==-1 || MIGRATION_STATUS>=DataUpgrade4_4To4_5.MIGRATION_STATUS_AFTER_FIRST_COLLECTION;
    }
    public static boolean canRunCollectionJobs(){
    	return MIGRATION_STATUS==-1 || MIGRATION_STATUS>=DataUpgrade4_4To4_5.MIGRATION_STATUS_AFTER_FIRST_COLLECTION;
    }
    public static boolean wasMigrated(){
    	return MIGRATION_STATUS==DataUpgrade4_4To4_5.MIGRATION_STATUS_AFTER_FIRST_COLLECTION;
    }
	/**
	 * Re-reads Zalmerio.xml with external entity resolution turned off and applies it through
	 * reloadConfiguration(Element); a parse failure sets the error type and leaves the current
	 * settings in place.
	 */
	public void reloadConfiguration()
	{
		FileInputStream fi=null;
		try
		{
			fi=new FileInputStream(ZALMERIO_CONF_PATH);	
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			//external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder=factory.newDocumentBuilder();
		    Document doc=builder.parse(fi);
		    if (doc!=null)
		    {
				NodeList list = doc.getElementsByTagName("ZalmeRioConfig");
				reloadConfiguration((Element)list.item(0));				
		    }
		    lastChanged=new File(ZALMERIO_CONF_PATH).lastModified();
		}
		catch(Exception e)
		{			
			errorType=CONF_FILE_NOT_LOADED_TYPE;	
			e.printStackTrace();
		}	
		finally
		{
			try{if(fi!=null) fi.close();}catch(Exception e1){}
		}
	}
	
	/**
	 * True when Zalmerio.xml exists and its modification time differs from the last load or save;
	 * with doUpdate the file is reloaded, which also moves lastChanged unless the reload fails.
	 */
	public boolean isConfigurationChanged(boolean doUpdate)
	{
		boolean result=false;
		File f=new File(ZALMERIO_CONF_PATH);
		if(f.exists() && lastChanged!=f.lastModified())
		{
			result=true;
			if(doUpdate) reloadConfiguration();
		}	
		return result;
	}
	
	/**
	 * Writes getConfiguration to Zalmerio.xml and records the new modification time, so this
	 * node's own save is not later reported as an external change; failures are only printed.
	 */
	public synchronized void saveConfiguration()
	{
	    try{
	        Document doc = XMLUtil.buildXml();
			Element elem =getConfiguration(doc);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc,new File(ZALMERIO_CONF_PATH));
			lastChanged=new File(ZALMERIO_CONF_PATH).lastModified();
	    }catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Writes doc as indented XML to the file named by name.
	 */
	public void saveXml(Document doc,String name) throws Exception
	{
		String file=name;
		TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(new File(file));
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(source, result);
	}
    public static String getZalmerioType()
    {
        return zalmerioType;
    }
    public static String getZalmerioTypeVersion()
    {
        return zalmerioTypeVersion;
    }
    public static void setZalmerioType(String _zalmerioType,String _zalmerioTypeVersion)
    {
        zalmerioType=_zalmerioType;
        zalmerioTypeVersion=_zalmerioTypeVersion;
    }
    /**
     * True when dirPath is a directory containing conf/general/Zalmerio.xml.
     */
    public static boolean isConfExists(String dirPath)
    {
        File dir = new File(dirPath);
        if(dir!=null && dir.isDirectory()){
            File file = new File(dir,"conf/general/Zalmerio.xml");                          
            return file==null?false:file.exists();
        }
        return false;
    }
    /**
     * Returns null instead of an empty string.
     */
    public String getZalmerioAsService()
    {
	  if (zalmerioAsService!=null && !zalmerioAsService.equals("")){
	  	return zalmerioAsService;
	  }
	  return null;	 	    
    }
	public void setZalmerioAsService(String value)
	{
		zalmerioAsService = value;
	}
	public String getBaseURL(){
		return baseUrl;
	}
	public void setBaseURL(String baseUrl){
		if(!customBaseUrl){
			this.baseUrl = baseUrl;
		}
	}
	public String getDefaultHttpPort(){
		return defaultHttpPort;
	}
	public void setDefaultHttpPort(String defaultHttpPort){
		this.defaultHttpPort = defaultHttpPort;
	}
	public String getDefaultSSLPort(){
		return defaultSSLPort;
	}
	public void setDefaultSSLPort(String defaultSSLPort){
		this.defaultSSLPort = defaultSSLPort;
	}
		
	public int getErrorType(){
		return errorType;
	}
	public  boolean isConfigurationValid(){
		return errorType==OK_TYPE;
	}
	/**
	 * True when zalmerio.dev.root.path names an existing path, with no check for a configuration
	 * there, or when zalmerioInit.prop in user.dir names a home root holding Zalmerio.xml. A file
	 * without that key makes isConfExists throw inside the try, which is reported as false.
	 */
	public static boolean isExternalConf(){
		try{
			String devPath = System.getProperty("zalmerio.dev.root.path");
			if(devPath !=null && devPath.length() > 0){
				File f = new File(devPath);
				if(f.exists()) 
				{
					return true;
				}
			}
			String userDir = System.getProperty("user.dir");
			if(userDir !=null && userDir.length() > 0){
				File f = new File(userDir);
				if(f.exists()) 
				{
					f = new File(f,"zalmerioInit.prop");
					if(f.exists()){
						Properties p=new Properties();		
						FileInputStream input = null;				
						try
						{					
							input = new FileInputStream(f);
							if(input!=null) p.load(input);
						}
						catch(Exception e){return false;}
						finally{
							if(input!=null) try{input.close();}catch(Exception e){}
						}
						String hpath=p.getProperty("zalmerio.home.root.path");
						if(Configuration.isConfExists(hpath)){
							return true;
						}
					}
				}
			}
		}catch(Exception e){
			return false;
		}		
		return false;
	}
	public long getStartedTime(){
	    return startedTime;
	}
	public boolean isMaster() {
		return isMaster;
	}
	public void setMaster(boolean isMaster) {
		this.isMaster = isMaster;
	}
	/**
	 * Runner nodes count as clustered even when the XML cluster flag is off; isRealCluster returns
	 * only that flag.
	 */
	public boolean isCluster() {
	    return isCluster || isRunnerNode();//runner always is cluster
    }
    public boolean isRealCluster(){
        return isCluster;
    }
	public void setCluster(boolean isCluster) {
		this.isCluster = isCluster;
	}
	public static String getMachineName() {		
		return machineName;
	}
	public static String getUid(){
		return uid;
	}
	
	/**
	 * The uid names this node when non-empty, otherwise the IP in machineName.
	 */
	public static String getMachineNameUid(){
		String result = getMachineName();
		String uid = getUid();
		if(uid!=null && uid.length()>0){
			result = uid;
		}
		return result;
	}
	public static String getMachineNameUidWithIP(){
		String result = System.getProperty("zalmerio.host.ip");
		String machineNameUID = getMachineNameUid();		
		if(result==null || result.length()==0){//problem with IP...
			result = machineNameUID;
		}
		else if(machineNameUID!=null && machineNameUID.length()>0 && !machineNameUID.equals(result)){	
			result = machineNameUID+"@"+result;
		}
		return result;
	}
    /**
     * Filled by isDynamicAllocation on its first call and not recomputed afterwards, even by a
     * reload.
     */
    private Boolean isDynamicAllocation=null;

    /**
     * Runs after every static field above, so the paths and migration values are ready. The
     * machine name is resolved first because the uid names this node's cluster files, which the
     * election inside initConfiguration uses, and Log4j is configured before the instance loads
     * its XML.
     */
    static
    {
    	setZalmeRioMachineName();
    	configureLog4J();
    	current=new Configuration();
    	current.initConfiguration();
    }

	/**
	 * Dynamic allocation is on when jobs.manager.multiProcessors (default true) holds and the
	 * names in cluster.allowedMasters and cluster.allowedProcessors together have more than one
	 * distinct entry: masters "A,B" with processors "B" give 2, so true; masters "A" with
	 * processors "A" give 1, so false.
	 */
	public boolean isDynamicAllocation(){
        if(isDynamicAllocation==null){
            Set<String> nodesSet = new HashSet<String>();
            String nodes = getPropertiesManager().getProperty("cluster.allowedMasters", "");
            String[] splitNodes = nodes.split(",");
            if(splitNodes!=null && splitNodes.length>0){
                for(String node : splitNodes){
                    if(node.length()>0) nodesSet.add(node);
                }
            }
            nodes = getPropertiesManager().getProperty("cluster.allowedProcessors", "");
            splitNodes = nodes.split(",");
            if(splitNodes.length >0){
                for(String node : splitNodes){
                    if(node.length()>0) nodesSet.add(node);
                }
            }
            isDynamicAllocation = getPropertiesManager().getPropertyAsBoolean("jobs.manager.multiProcessors",true) && nodesSet.size()>1;
        }
        return isDynamicAllocation;
    }
    /**
     * Assigned jobs may run anywhere without dynamic allocation; with it, only on the master.
     */
    public boolean isAllowAssignedJob(){
        return !isDynamicAllocation() || isMaster();
    }
	/**
	 * True from zalmerioInit.prop, or when ResourceManager reports this uid as a runner.
	 */
	public boolean isRunnerNode() {
		if(isRunnerNode) return true;
		String machineNameUid = getMachineNameUid();
		return ResourceManager.isRunnerNode(machineNameUid);
	}
	public void setRunnerNode(boolean isRunnerNode) {
		this.isRunnerNode = isRunnerNode;
	}
	public boolean isAllowedMaster(){
		return isAllowedMaster(false);
	}
	public boolean isMasterOnly(){
	    return agentMode ==AGENT_MODE_MASTER_ONLY;
    }
    /**
     * && binds tighter than ||: the node must be master under dynamic allocation and then either
     * run in master-only agent mode or have jobs.manager.masterOnly set while not being an
     * explicitly listed processor.
     */
    public boolean isThisMasterOnly(){
        return isDynamicAllocation() && isMaster() && (isMasterOnly() || getPropertiesManager().getPropertyAsBoolean("jobs.manager.masterOnly", false) && !isAllowedProcessor(true));
    }
    protected boolean isAllowMasterByAgentMode(){
        return agentMode ==AGENT_MODE_MASTER_ONLY || agentMode ==AGENT_MODE_PROCESSOR_OR_MASTER;
    }
	protected boolean isAllowProcessorByAgentMode(){
	    return agentMode ==AGENT_MODE_PROCESSOR_ONLY || agentMode == AGENT_MODE_PROCESSOR_OR_MASTER;
    }
    /**
     * A nonzero agentMode decides alone, allowing modes 4 and 5; otherwise the node is checked by
     * IP and then by uid against cluster.allowedMasters.
     */
    public boolean isAllowedMaster(boolean onlyIfPropertyExists)
    {
        if(agentMode != 0){
        	return isAllowMasterByAgentMode();
        }
        String machineName=getMachineName();
        boolean isAllowedMaster=isAllowedMaster(machineName,onlyIfPropertyExists);
        if(!isAllowedMaster){
            String machineNameUid = getMachineNameUid();
            isAllowedMaster = isAllowedMaster(machineNameUid,onlyIfPropertyExists);
        }
        return isAllowedMaster;
    }
	public boolean isAllowedMaster(String id){
		return isAllowedMaster(id,false);
	}
    public int getAllowedMasterIndex()
    {
        String machineName=getMachineName();
        int index=getAllowedMasterIndex(machineName);
        if(index < 0){
            String machineNameUid = getMachineNameUid();
            index=getAllowedMasterIndex(machineNameUid);
        }
        return index;
    }
	/**
	 * Returns the zero-based position of id in cluster.allowedMasters, entries trimmed, also
	 * matching a file name formed by an entry plus .masterNode: with "A, B", "B.masterNode" gives
	 * 1; -1 when absent or when the list is empty.
	 */
	public int getAllowedMasterIndex(String id)
	{		
		int result = -1;
		String allowedMasters = getInstance().getPropertiesManager().getProperty("cluster.allowedMasters");
		if(allowedMasters!=null && allowedMasters.length()>0)
		{
			String[] allowedMastersArr = allowedMasters.split(",");
			String allowedMaster = null;
			for(int i=0;i<allowedMastersArr.length;i++)
			{
				allowedMaster = allowedMastersArr[i].trim();                
				if(allowedMaster.equals(id) || (allowedMaster+".masterNode").equals(id))
				{
				    result=i;
				    break;
				}	
			}
		}
		return result;		
	}
	
	/**
	 * A missing or empty list admits everyone unless onlyIfPropertyExists is set, which limits the
	 * check to explicit listing.
	 */
	public boolean isAllowedMaster(String id,boolean onlyIfPropertyExists)
	{		
		boolean isAllowedMaster = false;
		String allowedMasters = getInstance().getPropertiesManager().getProperty("cluster.allowedMasters");
		if(allowedMasters!=null && allowedMasters.length()>0)
		{
			String[] allowedMastersArr = allowedMasters.split(",");
			String allowedMaster = null;
			for(int i=0;i<allowedMastersArr.length;i++)
			{
				allowedMaster = allowedMastersArr[i].trim();                
				if(allowedMaster.equals(id) || (allowedMaster+".masterNode").equals(id))
				{
				    isAllowedMaster = true;
				    break;
				}	
			}
		}
		else if(!onlyIfPropertyExists)
		{
			isAllowedMaster = true;
		}
		return isAllowedMaster;		
	}
	
	
	public boolean isAllowedProcessor(){
		return isAllowedProcessor(false);
	}
	
	/**
	 * Same structure as isAllowedMaster: under a nonzero agentMode modes 3 and 5 decide, otherwise
	 * IP and then uid are checked against cluster.allowedProcessors.
	 */
	public boolean isAllowedProcessor(boolean onlyIfPropertyExists)
    {
        if(agentMode != 0){
        	return isAllowProcessorByAgentMode();
        }
        String machineName=getMachineName();
        boolean isAllowedPrcoessor=isAllowedProcessor(machineName,onlyIfPropertyExists);
        if(!isAllowedPrcoessor){
            String machineNameUid = getMachineNameUid();
            isAllowedPrcoessor = isAllowedProcessor(machineNameUid,onlyIfPropertyExists);
        }
        return isAllowedPrcoessor;
    }
	
	public boolean isAllowedProcessor(String id){
		return isAllowedProcessor(id,false);
	}
	
	public boolean isAllowedProcessor(String id,boolean onlyIfPropertyExists)
	{		
		boolean isAllowedPrcoessor = false;
		String allowedProcessors = getInstance().getPropertiesManager().getProperty("cluster.allowedProcessors");
		if(allowedProcessors!=null && allowedProcessors.length()>0)
		{
			String[] allowedPrcoessorsArr = allowedProcessors.split(",");
			String allowedPrcoessor = null;
			for(int i=0;i<allowedPrcoessorsArr.length;i++)
			{
				allowedPrcoessor = allowedPrcoessorsArr[i].trim();                
				if(allowedPrcoessor.equals(id) || (allowedPrcoessor+".masterNode").equals(id)){
				    isAllowedPrcoessor = true;
				    break;
				}	
			}
		}
		else if(!onlyIfPropertyExists)
		{
			isAllowedPrcoessor = true;
		}
		return isAllowedPrcoessor;		
	}
	public boolean isAllowedMasterOrProcessor(){
		return isAllowedMasterOrProcessor(false);
	}
	
	/**
	 * Agent modes 3, 4 and 5 admit the node; with agentMode 0, IP and then uid are checked against
	 * both lists.
	 */
	public boolean isAllowedMasterOrProcessor(boolean onlyIfPropertyExists)
    {
        if(agentMode != 0){
        	return isAllowMasterByAgentMode() || isAllowProcessorByAgentMode();
        }
        String machineName=getMachineName();
        boolean isAllowedMasterOrProcessor=isAllowedMasterOrProcessor(machineName,onlyIfPropertyExists);
        if(!isAllowedMasterOrProcessor){
            String machineNameUid = getMachineNameUid();
            isAllowedMasterOrProcessor = isAllowedMasterOrProcessor(machineNameUid,onlyIfPropertyExists);
        }
        return isAllowedMasterOrProcessor;
    }
	
	public boolean isAllowedMasterOrProcessor(String id){
		return isAllowedMasterOrProcessor(id,false);
	}
	
	public boolean isAllowedMasterOrProcessor(String id,boolean onlyIfPropertyExists)
	{		
		return ((isAllowedMaster(id,onlyIfPropertyExists) 
						|| isAllowedProcessor(id,onlyIfPropertyExists)));
	}
	/**
	 * Returns the distinct trimmed names from both lists, sorted, or null when both lists are
	 * missing or empty.
	 */
	public List<String> getAllowedMatersAndProcessors()
	{		
		List<String> result=null;
		String allowedMasters = getInstance().getPropertiesManager().getProperty("cluster.allowedMasters");
		if(allowedMasters!=null && allowedMasters.length()>0)
		{
			if(result==null) result = new ArrayList<String>();
			String[] allowedMastersArr = allowedMasters.split(",");
			String allowedMaster = null;
			for(int i=0;i<allowedMastersArr.length;i++)
			{
				allowedMaster = allowedMastersArr[i];                
				if(allowedMaster!=null)
				{
					allowedMaster = allowedMaster.trim();
					if(allowedMaster.length() >0 && !result.contains(allowedMaster)) result.add(allowedMaster);
					
				}
			}
		}
		String allowedProcessors = getInstance().getPropertiesManager().getProperty("cluster.allowedProcessors");
		if(allowedProcessors!=null && allowedProcessors.length()>0)
		{	
			if(result==null) result = new ArrayList<String>();
			String[] allowedProcessorsArr = allowedProcessors.split(",");
			String allowedProcessor = null;
			for(int i=0;i<allowedProcessorsArr.length;i++)
			{
				allowedProcessor = allowedProcessorsArr[i];                
				if(allowedProcessor!=null)
				{
					allowedProcessor = allowedProcessor.trim();
					if(allowedProcessor.length() >0 && !result.contains(allowedProcessor)) result.add(allowedProcessor);
					
				}
			}			
		}
		
		if(result!=null && result.size()>1)
		{
			Collections.sort(result);
		}
		return result;		
	}
	public boolean shouldCheckForMaster(){
	    return  getPropertiesManager().getPropertyAsBoolean("cluster.shouldCheckForMaster");
    }
    public boolean isLargeScale(){
        return getPropertiesManager().getPropertyAsBoolean("largeScaleLoaded", false);
    }
	/**
	 * Returns the name before .masterNode of the first such file, in the order listFiles gives, or
	 * an empty string when there is none.
	 */
	public static String getMasterName(){
		File clusterDir = new File(ZALMERIO_ROOT_PATH+"conf/general/cluster/").getAbsoluteFile();
		File[] files = clusterDir.exists() ? clusterDir.listFiles():null;
		if(files!=null)
		{
			for(int i=0;i<files.length;i++)
			{
				if(files[i].isFile() && files[i].getName().endsWith(Configuration.CLUSTER_FILE_SUFFIX))
				{
					String name = files[i].getName();
					return name.substring(0,name.length()-Configuration.CLUSTER_FILE_SUFFIX.length());
				}
			}
		}
		return "";
	}
	public int getAvailableProcessors() {
		return availableProcessors;
	}
	public void setAvailableProcessors(int availableProcessors) {
		this.availableProcessors = availableProcessors;
	}
	public boolean isProcessor() {
		return isProcessor;
	}
	public void setProcessor(boolean isProcessor) {
		this.isProcessor = isProcessor;
	}
	public boolean isProcessOnly(){
		return isProcessOnly;
	}
	/**
	 * A UI node is one neither explicitly listed (or permitted by agent mode) as master or
	 * processor nor running in agent-only mode.
	 */
	public boolean isUI(){
	    return !isAllowedMasterOrProcessor(true) && !isAgentMode();
    }
	public boolean isRecycleTaskEnabled(){
		return getPropertiesManager().getPropertyAsBoolean(Configuration.RECYCLE_TASK_ENABLED_PROP, true);
	}
	/**
	 * Checks the enabled sources in order: system property, zalmerioInit.prop, properties manager.
	 * Any non-null value ends the search, so an empty string from an earlier source wins; the
	 * result is trimmed.
	 */
	public String getRecycleCronExpression(boolean useSystemProperty, boolean useZalmeRioInitProp, boolean usePropertiesManager){
		String recycleCronExpression = null;
		if(useSystemProperty){
			recycleCronExpression = System.getProperty(RECYCLE_CRON_EXPRESSION_PROP);
		}
		if(recycleCronExpression==null && useZalmeRioInitProp){
			Properties prop = getZalmeRioInitProp();
			if(prop!=null){
				recycleCronExpression = prop.getProperty(RECYCLE_CRON_EXPRESSION_PROP, null);				
			}
		}
		if(recycleCronExpression==null && usePropertiesManager){

			recycleCronExpression = getPropertiesManager().getProperty(RECYCLE_CRON_EXPRESSION_PROP, null);
		}
		if(recycleCronExpression!=null){
			recycleCronExpression = recycleCronExpression.trim();
		}
		return recycleCronExpression;
	}	
	/**
	 * Same order as the cron lookup, but a blank value counts as missing and the next source is
	 * tried.
	 */
	public String getZalmeRioServiceName(boolean useSystemProperty, boolean useZalmeRioInitProp, boolean usePropertiesManager){
		String zalmeRioServiceName = null;
		if(useSystemProperty){
			zalmeRioServiceName = System.getProperty(ZALMERIO_SERVICE_NAME_PROP);
		}
		if((zalmeRioServiceName==null || zalmeRioServiceName.trim().length()==0) && useZalmeRioInitProp){
			Properties prop = getZalmeRioInitProp();
			if(prop!=null){
				zalmeRioServiceName = prop.getProperty(ZALMERIO_SERVICE_NAME_PROP, null);				
			}
		}
		if((zalmeRioServiceName==null || zalmeRioServiceName.trim().length()==0) && usePropertiesManager){
			zalmeRioServiceName = getPropertiesManager().getProperty(ZALMERIO_SERVICE_NAME_PROP, null);
		}
		if(zalmeRioServiceName!=null){
			zalmeRioServiceName = zalmeRioServiceName.trim();
		}
		return zalmeRioServiceName;
	}	
	
	/**
	 * The init file is checked before the properties manager; the result is trimmed.
	 */
	public String getUINodeBaseUrl(boolean useZalmeRioInitProp, boolean usePropertiesManager){
		String baseUrl = null;
		if(useZalmeRioInitProp){
			Properties prop = getZalmeRioInitProp();
			if(prop!=null){
				baseUrl = prop.getProperty(UI_NODE_BASE_URL_PROP, null);				
			}
		}
		if(baseUrl==null && usePropertiesManager){
			baseUrl = getPropertiesManager().getProperty(UI_NODE_BASE_URL_PROP, null);
		}
		if(baseUrl!=null){
			baseUrl = baseUrl.trim();
		}
		return baseUrl;
	}	
	public Properties getSystemProperties(){
		return systemProperties;
	}
	
	/**
	 * Reads openFiles from zalmerioSystem.properties; -1 when absent or not a number, and also on
	 * SunOS when the VM name contains 64-bit.
	 */
	public int getNumberOfOpenFiles(){
        int result = -1;
        String str = getSystemProperties().getProperty("openFiles");
        if(str!=null && str.length() >0){
            try{
              result = Integer.parseInt(str); 
            }catch(Exception e){}
            if(result >= 0){//not used with a 64-bit VM on SunOS
                String osName = System.getProperty("os.name");
                if(osName!=null && osName.equalsIgnoreCase("sunos")){
                    String vmName = System.getProperty("java.vm.name");
                    if(vmName!=null && vmName.toLowerCase().indexOf("64-bit") >=0){
                        result = -1;
                    }
                }
            }
            
        }
        return result;
    }
	
	public void setAgentMode(int agentMode){
		this.agentMode=agentMode;
	}
	public int getAgentMode(){
		return agentMode;
	}
	public boolean isAgentMode(){
		return agentMode == AGENT_MODE_AGENT_ONLY;
	}

    /**
     * An "all" entry counts when this node is an allowed master or an explicitly listed processor,
     * or when includeUiNodes is set; any other entry counts only if it equals this node's uid. An
     * empty array gives false.
     */
    public static boolean isInstanceUsedByAssignedNodes(String[] assignedNodes, boolean includeUiNodes)
    {
    	boolean result=false;
    	for (int i = 0; i < assignedNodes.length; i++) {
			if(assignedNodes[i]!=null && assignedNodes[i].equals(Configuration.ALL_NODES))
			{
				if(Configuration.getInstance().isAllowedMaster() ||  Configuration.getInstance().isAllowedProcessor(true)){
					return true;
				}		
				if(includeUiNodes){
					return true;
				}
			}
			String machineNameUid = Configuration.getMachineNameUid();
			if(machineNameUid!=null && machineNameUid.trim().length() > 0)
			{				
				if(assignedNodes[i]!=null && assignedNodes[i].equals(machineNameUid))
				{
					return true;
				}
			}
		}
    	
		return result;
    }
    
    /**
     * Returns true at the first entry this node should handle. An "all" entry qualifies for
     * allowed masters, listed processors, or any node when extraData holds INCLUDE_UI_NODES as
     * "true"; an "all" entry that does not qualify is still passed to shouldRunTaskByAssignedNode
     * as a node name.
     */
    public static boolean shouldRunTaskByAssignedNodes(String[] assignedNodes, long assignedNodeKeepAliveTimeout, HashMap<String, Object> extraData)
    {
		boolean result=false;
		for (int i = 0; i < assignedNodes.length; i++) {
			if(assignedNodes[i]!=null && assignedNodes[i].equals(Configuration.ALL_NODES))
			{
				if(Configuration.getInstance().isAllowedMaster() ||  Configuration.getInstance().isAllowedProcessor(true)){
					return true;
				}
				boolean includeUiNodes = false;
				String includeUiNodesStr = extraData!=null ? (String)extraData.get(INCLUDE_UI_NODES) : null;
				if(includeUiNodesStr!=null){
				    includeUiNodes = includeUiNodesStr!=null && includeUiNodesStr.equals("true");
				}			
				if(includeUiNodes){
					return true;
				}
			}
			result = shouldRunTaskByAssignedNode(assignedNodes[i],assignedNodeKeepAliveTimeout, extraData);
			if(result){
				return result;
			}
		}
		return result;
    }

    public static boolean shouldRunTaskByAssignedNode(String assignedNode, long assignedNodeKeepAliveTimeout, HashMap<String, Object> extraData)
    {
        if(assignedNode == null || assignedNode.trim().length() == 0)
        {
            return true;
        }
        String machineNameUid = Configuration.getMachineNameUid();
        if(machineNameUid!=null && machineNameUid.trim().length() > 0)
        {
        	String actionDescriptionSystemAlert = null;
        	String assignedNodeOnlyStr;
        	boolean assignedNodeOnly = false;
        	
        	if(extraData!=null){
        		actionDescriptionSystemAlert = (String)extraData.get("ACTION_DESCRIPTION_SYSTEM_ALERT");
        		assignedNodeOnlyStr = (String)extraData.get(ASSIGNED_NODE_ONLY);
        		if(assignedNodeOnlyStr!=null){
        			assignedNodeOnly = assignedNodeOnlyStr!=null && assignedNodeOnlyStr.equals("true");
        		}
        	}
        	if(actionDescriptionSystemAlert == null){
        		actionDescriptionSystemAlert = "N/A";
        	}
            if(!assignedNode.equals(machineNameUid))
            {
                if(assignedNodeOnly ||(!getInstance().isMaster() && !getInstance().isWaitingMaster()))
                {
                    return false;
                }
                else
                {
                	long instanceKeepAliveFileTimestamp = getInstance().getKeepAliveFileTimestamp(assignedNode);
                	if(instanceKeepAliveFileTimestamp !=-1 && (System.currentTimeMillis() - instanceKeepAliveFileTimestamp)<assignedNodeKeepAliveTimeout){                		
                		return false;
                	}                	
                	if(!getInstance().isFirstNotMasterThatAllowedMaster())
                	{
                		return false;
                	}
                	String key = "assignedNodeDown"+assignedNode;//set key based on assigned node
					String templateId = "AssignedNodeDownTampleate";
					String policyId = "systemAlertsPolicyImmediateAndResendEveryHour";
					// The alert key includes the node name, so each assigned node has its own
					// alert, and the alerts manager decides under the named policy whether this
					// call sends it.
					if(SystemAlertsManager.getInstance().shouldSendAlert(9, key, policyId))
					{
						SystemAlert alert = new SystemAlert(9, key, policyId, templateId, 1,"CONFIGURATION","master is executing the "+actionDescriptionSystemAlert+" instead of assigned node "+assignedNode);
						if(extraData==null){
							extraData = new HashMap<String, Object>();
						}
						alert.setExtraData(extraData);
						SystemAlertsManager.getInstance().addAlert(alert);
					}
                }
            }
            else
            {
            	String key = "assignedNodeDown"+assignedNode;//set key based on assigned node
				String templateId = "AssignedNodeDownPositiveTampleate";
				String policyId = "systemAlertsPolicyImmediateAndResendEveryHour";
				if(SystemAlertsManager.getInstance().shouldSendPositiveAlert(9, key))
				{
					SystemAlert alert = new SystemAlert(9, key, policyId, templateId, 1,"CONFIGURATION","assigned node "+assignedNode+" is once again executing the "+actionDescriptionSystemAlert);
					alert.setPositive(true);
					alert.setExtraData(extraData);
					SystemAlertsManager.getInstance().addAlert(alert);
				}
            }
        }
        return true;
    }

	/**
	 * Outside WAR mode the interval is the security manager's session timeout in minutes plus
	 * keepAliveDeltaFromSessionTimeout (default 15 minutes): 30 minutes gives 1,800,000 + 900,000
	 * = 2,700,000 ms. In WAR mode, or when either value is not positive, keepAliveInterval applies
	 * (default 45 minutes, also 2,700,000 ms); the result is -1 when that is not positive either.
	 */
	public long getKeepAliveInterval(){
		long keepAliveInterval = -1;
		if(!isWar()){
			if(sessionTimeout == -1)
			{
				ZalmerioSecurityManager secure = (ZalmerioSecurityManager)getInstance().getSecurityConfigurator();
				if(secure!=null){
					String sessionTimeoutStr = secure.getSessionTimeout();
					if(sessionTimeoutStr != null && sessionTimeoutStr.trim().length() > 0){
						try{
							sessionTimeout = Long.parseLong(sessionTimeoutStr);
						}catch(Exception e){}
					}
				}
			}
			if(sessionTimeout > 0)
			{
				long keepAliveDeltaFromSessionTimeout = getPropertiesManager().getPropertyAsLong("keepAliveDeltaFromSessionTimeout",1000*60*15);
				if(keepAliveDeltaFromSessionTimeout > 0){
					keepAliveInterval = sessionTimeout * 1000 * 60 + keepAliveDeltaFromSessionTimeout;
				}
			}
		}
		if(keepAliveInterval <= 0)
		{
			long keepAliveIntervalProperty = getInstance().getPropertiesManager().getPropertyAsInt("keepAliveInterval", 1000 * 60 * 45);
			if(keepAliveIntervalProperty > 0){
				keepAliveInterval = keepAliveIntervalProperty;
			}
		}		
		return keepAliveInterval;		
	}
	public boolean isWaitingMaster() 
	{
		return isWaitingMaster;
	}
	public void setWaitingMaster(boolean isWaitingMaster) 
	{
		this.isWaitingMaster = isWaitingMaster;
	}
}
