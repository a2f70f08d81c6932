/*
 * Boots the server's subsystems once and then acts as the central lookup for modules, module
 * members and the log browser configurations behind them. getInstance builds a single shared
 * instance and runs init under the class lock. init starts background threads, queues warm-up
 * tasks on shared thread pools and starts the web server last. A browser lookup turns an id into a
 * configuration file path (the system logs directory first, then the logs directory under the
 * member's storage id), parses and upgrades that XML, and builds a DataBrowsingManager from the
 * element's classKey. Ids with the cluster prefix are rewritten per node or merged across nodes,
 * and ids with the internal prefix go to the listeners manager. Permission, metadata and
 * common-parent queries climb the module tree through getParentModule.
 */
package zalmerio.eye;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import omega.ui.models.tree.OTreeModel;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.config.Configuration;
import zalmerio.config.DataUpgradeModel;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilder;
import zalmerio.eye.admin.patternWizard.PatternWizardManager;
import zalmerio.eye.admin.upgrade.DataUpgrade4_4To4_5;
import zalmerio.eye.admin.upgrade.data.store.ZalmeRioDataMigrationMultiJobBuilder;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandlerManager;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.eye.data.enrichment.EventEnrichmentEngine;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.data.forwarders.extended.managers.status.ExtendedDataForwarderStatusManager;
import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.guideme.GuideMeManager;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.knowledge.KnowledgeEngine;
import zalmerio.eye.managment.ApplicationComponentsManager;
import zalmerio.eye.managment.ZalmeRioClusterNodeInfo;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.menu.MenuManager;
import zalmerio.eye.messaging.producers.data.GetModulesMembersProducerHandler;
import zalmerio.eye.web.ZalmerioWebServer;
import zalmerio.eye.meta.MetaDataCategoriesManager;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.meta.MetaDataSearchQuery;
import zalmerio.eye.remote.ProxyLogsManager;
import zalmerio.eye.search.LogColumnNamesCache;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSourcesCacheManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.ApplicationStatusListener;
import zalmerio.eye.site.FirstTimeActionsManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.ui.charts.view.data.graph.configuration.GraphStylesManager;
import zalmerio.eye.site.widgets.data.handler.graph.GraphManager;
import zalmerio.eye.site.widgets.data.handler.graph.GraphStructuresManager;
import zalmerio.eye.smart.magicdir.MagicDirManager;
import zalmerio.eye.system.ZalmeRioClusterFileUpdaterTask;
import zalmerio.eye.system.ZalmeRioMemoryTask;
import zalmerio.eye.system.ZalmeRioSystemActivityDumper;
import zalmerio.eye.system.health.SystemHealthStatusException;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.template.TemplateManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.script.ZalmerioScriptEngine;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.flux.DataSyncManager;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;

public class SiteManagment {

    /**
     * Created eagerly when the class loads and handed out unchanged by getAdminInstance;
     * copyDataBrowsingManager uses its buildXml to serialize configurations.
     */
    private static SiteAdministrator administrator = new SiteAdministrator();
    /**
     * Assigned once, inside the class lock in getInstance, before init runs. A call made on the
     * init thread itself re-enters the lock, finds this non-null and gets the instance before init
     * has finished.
     */
    private static SiteManagment curent = null;
    /**
     * Volatile and set only after init returns, so the unlocked fast path in getInstance is taken
     * only once startup is complete. Until then every caller goes through the lock and waits for
     * init.
     */
    private static volatile boolean curentInitialized = false;
    private ZalmerioManagment xman = new ZalmerioManagment();
    private VerifierManager verifierManager = VerifierManager.getInstance();
    private ApplicationComponentsManager applicationComponentsManager = new ApplicationComponentsManager();
    private static MagicDirManager magicDirManager = MagicDirManager.getInstance();
    /**
     * Static fields initialize in declaration order, so this separator is set before the directory
     * constants below use it; declared after them, it would still be null and the text "null"
     * would end up in the paths.
     */
    private static String dsep = "/";
    /**
     * Assigned and initialized in init; it stays null until then.
     */
    private LogCollectionManager logCollectionMgr;


    static Logger log = Logger.getLogger(SiteManagment.class);

    private PatternToLogManager patternsToLogMnager = new PatternToLogManager();

    /**
     * These directories are built by appending straight onto the root path, so a root of R gives R
     * + "conf/logsconf/". Log configuration files are then named <id>.xml in this directory, or in
     * a storage-id subdirectory of it.
     */
    public static final String LOGS_CONF_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf" + dsep + "logsconf" + dsep;
    /**
     * Files found here take priority over LOGS_CONF_DIR in getLogBrowserManagerFile. Loading any
     * browser from this directory marks its request as internal, and updateClusterLogs writes its
     * per-machine copies here.
     */
    public static final String SYSTEM_LOGS_CONF_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf" + dsep + "systemlogs" + dsep;
    public static final String MODULES_CONF_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf" + dsep + "modules" + dsep;
    public static final String TEMP_DIR = Configuration.ZALMERIO_ROOT_PATH + "temp" + dsep;

    /**
     * Cluster log ids take the form "*cluster_<node>*<logId>". The parsers find the node's end
     * with indexOf("*", 1), so "*cluster_n1*events" gives node "n1" and log "events". The node
     * "all" asks for every node.
     */
    public static final String CLUSTER_LOG_PREFIX = "*cluster_";
    /**
     * Ids with this prefix skip the file-based lookup. getLogBrowserManager and getModuleMember
     * route them through the internal helpers, which split the id on "*;*".
     */
    public static final String INTERNAL_LOG_PREFIX = "*internal";

    public static final String BUILD_TYPE_GENERAL = "general";
    public static final String BUILD_TYPE_TESTING = "testing";

    LinkedList logs;
    Hashtable idtolog;
    private CloudMgr cloudMgr = new CloudMgr();
    private ModuleMemberManager moduleMemberMgr = new ModuleMemberManager();
    private MetaDataManager metaDataMgr = new MetaDataManager();

    /**
     * Plain state with a getter and setter; nothing in this class reads it.
     */
    private String applicationState = "Utilized";
    /**
     * Created on the first registration, so remove and fire must handle null.
     */
    private ArrayList listeners;
    /**
     * Maps each key from generateKey to its creation time in milliseconds. checkKey removes the
     * entry, so each key is accepted at most once.
     */
    private HashMap keys = new HashMap();
    private String buildType = BUILD_TYPE_GENERAL;
    /**
     * Read once from site.saveModuleMembers (default true) when the object is built; later
     * property changes are not seen.
     */
    private boolean saveModuleMembers = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("site.saveModuleMembers", true);
    
    /**
     * Fixed when the object is built. It decides whether the quick module update thread starts
     * and, together with the master and processor flags, whether the enrichment and knowledge
     * engines start.
     */
    private final boolean isUiInCluster = Configuration.getInstance().isUI() && Configuration.getInstance().isCluster() ;

    private ZalmeRioSystemActivityDumper systemActivityDumper;

    private ZalmeRioClusterFileUpdaterTask clusterFileUpdaterTask;

    /**
     * Filled in the constructor from site.logTypesToNames. When it has no entry, getLogTypeToName
     * returns the type unchanged.
     */
    private Properties logTypeToNameMap = new Properties();

    /**
     * Static, so it is shared by the whole process. checkIfInTechnicianModeAndSet sets it, and
     * resetCustomizationManagers runs only when it flips.
     */
    private static boolean isTechnicianMode = false;

    /**
     * The last itmCode value that checkForChanged saw. A re-check happens only when the property
     * differs from it, ignoring case.
     */
    private static String technicianModeCodeFromProperties = "";

    /**
     * Replaced as a whole by the background task in initManagmentModules once every module's init
     * has run. Until then lookups find an empty map.
     */
    private Map<String,SiteManagementModule> managementModules=new HashMap<>();

    /**
     * Runs forever and re-reads its three properties on each pass, so new intervals apply without
     * a restart. It only refreshes when this node is a UI node in a cluster.
     */
    class QuickUpdateModuleThread extends Thread{

        /**
         * -1 means no refresh has happened yet, which forces a refresh on the first pass.
         */
        long lastUpdated=-1;

        public QuickUpdateModuleThread(){
            setName(QuickUpdateModuleThread.class.getSimpleName());
        }

        @Override
        public void run(){
            try{
                while(true){
                    if(isUiInCluster){
                        long quickUpdatedTimeInMillis= Configuration.getInstance().getPropertiesManager().getPropertyAsLong("site.moduleMemberManager.quickUpdatedTimeInMillis",1000*60);
                        long quickAccessTimeInMillis= Configuration.getInstance().getPropertiesManager().getPropertyAsLong("site.moduleMemberManager.quickAccessTimeInMillis",1000*10);
                        long lastAccess=moduleMemberMgr.lastAccess;
                        // A time-based refresh is due when no refresh has run yet or the last one
                        // is older than the update interval. With the default 60000 ms and a
                        // refresh at t=0, the next one falls due after t=60000.
                        boolean shouldUpdateBecauseOfUpdate = lastUpdated == -1 || (System.currentTimeMillis() - lastUpdated) > quickUpdatedTimeInMillis;
                        // An access-based refresh is due when the member manager was used more
                        // than quickAccessTimeInMillis after the last refresh. For example,
                        // lastUpdated=1000, lastAccess=12000 and the default 10000 give 11000 >
                        // 10000, so it refreshes. A negative access interval turns this trigger
                        // off.
                        boolean shouldUpdateBecauseOfAccess = lastAccess > -1 && quickAccessTimeInMillis > -1 && (lastAccess - lastUpdated) > quickAccessTimeInMillis;
                        // A negative update interval turns off both triggers, because this guard
                        // must hold before either one counts.
                        if(quickUpdatedTimeInMillis>-1&&(shouldUpdateBecauseOfUpdate || shouldUpdateBecauseOfAccess)) {
                            moduleMemberMgr.quickUpdatedModuleListSynced();
                            // The time is taken after the refresh finishes, so both intervals are
                            // measured from the end of the last refresh.
                            lastUpdated = System.currentTimeMillis();
                        }
                    }
                    try{
                        // The sleep defaults to 10 s and is re-read every pass. An interrupt only
                        // cuts the sleep short, and the loop goes on.
                        long sleepInterval= Configuration.getInstance().getPropertiesManager().getPropertyAsLong("site.moduleMemberManager.quickUpdateSleepIntervalInMillis",1000*10);
                        Thread.sleep(sleepInterval);
                    }catch(InterruptedException ex){
                    }
                }
            }catch(Exception ex){
            }
        }
    }

    /**
     * Private, so only getInstance builds it. It writes an audit entry with the node's cluster
     * roles, then parses site.logTypesToNames as comma-separated pairs; an empty value leaves the
     * name map empty.
     */
    private SiteManagment() {
        AuditManager.getInstance().setWriteSessionId(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("audit.writeSessionId", true));
        AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "VIEW", "site management", "CONFIGURATION",
                "site management is up, is cluster: " + Configuration.getInstance().isCluster() + ", is master: " + Configuration.getInstance().isMaster() + ", is allowed master: " + Configuration.getInstance().isAllowedMaster() + ", should check for master: " + Configuration.getInstance().shouldCheckForMaster() + ", is runner node: " + Configuration.getInstance().isRunnerNode() + ", is war: " + Configuration.isWar());
        String logTypesToNames = Configuration.getInstance().getPropertiesManager().getProperty("site.logTypesToNames", "");
        if (logTypesToNames.length() > 0) {
            logTypeToNameMap = ZalmerioUtil.getPropertiesFromString(logTypesToNames, ",", false);
        }
    }

    /**
     * Called once from getInstance under the class lock. The synchronous steps run in order:
     * stream settings, xman, the eager singletons, log collection, patterns, health, build type,
     * memory task, cluster setup and activity dumper. Slower managers go to the admin and general
     * thread pools, and the web server starts last. Pool tasks that call getInstance wait on the
     * class lock until this method returns.
     */
    private void init() {
        FileUtil.updateFileInputStreamProps();
        xman.init();
        PluginManager.getInstance();
        XpoTaskManager.getInstance();
        DataSyncManager.getInstance();
        LogCollectionSystemManager.getInstance();
        logCollectionMgr = LogCollectionManager.getInstance();
        // The log collection manager is fetched and then explicitly initialized before pattern
        // mapping and health checks start.
        logCollectionMgr.init();

        patternsToLogMnager.init();
        ZalmeRioSystemHealth.startSystemHealth();
        // Loads buildType from its properties file here, so getBuildType and isUsingBuildType see
        // the file's value once getInstance has returned.
        updateBuildType();
        ZalmeRioMemoryTask memoryTask = new ZalmeRioMemoryTask();
        memoryTask.start();

        /**
         * start cluster
         **/
        if (Configuration.getInstance().isCluster()) {
            clusterFileUpdaterTask = new ZalmeRioClusterFileUpdaterTask();
            clusterFileUpdaterTask.start();
            updateClusterLogs();
        }

        // Started on every node; getThreadRunningTime calls into it without a null check.
        systemActivityDumper = new ZalmeRioSystemActivityDumper();
        systemActivityDumper.start();
        /**
         * start intialize scripts engines
         **/
        ZalmerioScriptEngine.getInstance();
        /**
         * end scripts engines initialization
         */
        Configuration.admimistrationCacheThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                PatternWizardManager.getInstance();
            }
        });

        // Migration runs only when a migration path is configured and the saved status is not -1.
        // It runs in the background, so init does not wait for it.
        String migrationPath = Configuration.MIGRATION_PATH;
        if (migrationPath != null && Configuration.MIGRATION_STATUS != -1) {
            Configuration.generalCacheThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    String configurationPath = Configuration.ZALMERIO_ROOT_PATH;
                    DataUpgrade4_4To4_5 dataUpgrade = new DataUpgrade4_4To4_5();
                    dataUpgrade.setMigrationPath(migrationPath);
                    dataUpgrade.setConfigurationPath(configurationPath);
                    boolean ok = true;

                    // A local copy of the stage that moves forward as each step succeeds. Each new
                    // stage is saved with saveZalmeRioInitProp so a restart resumes from it.
                    int migrationStatus = Configuration.MIGRATION_STATUS;
                    // Statuses below the after-copy stage mean files are not copied yet. After a
                    // successful copy the status is saved and the same task goes straight on to
                    // the migrate step below.
                    if (migrationStatus < DataUpgrade4_4To4_5.MIGRATION_STATUS_AFTER_COPY) {
                        if (dataUpgrade.copyFilesToMigrate()) {
                            migrationStatus = DataUpgrade4_4To4_5.MIGRATION_STATUS_AFTER_COPY;
                            try {
                                Configuration.getInstance().saveZalmeRioInitProp(Configuration.ZALMERIO_ROOT_PATH, migrationPath, Configuration.MIGRATION_MIGRATE_DATA, migrationStatus);
                            } catch (Exception e) {
                                log.error("Failed to save init prop after copying migration files", e);
                            }
                        } else {
                            // A failed copy saves no status, so the next start tries the copy
                            // again. ok=false skips the migrate step in this run.
                            ok = false;
                            log.error("Failed to copy migration files from " + migrationPath);
                        }
                    }
                    // With allowReview left at its default of true, the stage stops at
                    // REVIEW_CONFIGURATION. When it is false, the stage jumps to AFTER_MIGRATION,
                    // or to AFTER_FIRST_COLLECTION when data is not being migrated.
                    if (ok && migrationStatus == DataUpgrade4_4To4_5.MIGRATION_STATUS_AFTER_COPY) {
                        dataUpgrade.migrateFiles();
                        migrationStatus = DataUpgrade4_4To4_5.MIGRATION_STATUS_REVIEW_CONFIGURATION;
                        boolean allowReview = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("migration.allowReview", true);
                        if (!allowReview) {
                            migrationStatus = DataUpgrade4_4To4_5.MIGRATION_STATUS_AFTER_MIGRATION;
                            if (!Configuration.MIGRATION_MIGRATE_DATA) {
                                migrationStatus = DataUpgrade4_4To4_5.MIGRATION_STATUS_AFTER_FIRST_COLLECTION;
                            }
                        }
                        try {
                            Configuration.getInstance().saveZalmeRioInitProp(Configuration.ZALMERIO_ROOT_PATH, migrationPath, Configuration.MIGRATION_MIGRATE_DATA, migrationStatus);
                        } catch (Exception e) {
                            log.error("Failed to save init prop after copying migration files", e);
                        }
                    } else if (migrationStatus == DataUpgrade4_4To4_5.MIGRATION_STATUS_AFTER_MIGRATION) {
                        try {
                            ZalmeRioDataMigrationMultiJobBuilder builder = new ZalmeRioDataMigrationMultiJobBuilder();
                            // The job reads from temp/migration under the root path. A failure to
                            // build or queue it is logged without the exception.
                            File migrationDirectory = new File(Configuration.ZALMERIO_ROOT_PATH + File.separator + "temp" + File.separator + "migration");
                            builder.setMigrationDirectory(migrationDirectory);
                            ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());
                        } catch (Exception e) {
                            log.error("Failed to data store maintenance task");
                        }
                    }
                }
            });
        }

        // The remote host update thread starts only when the update hosts file exists when init
        // runs.
        File f = new File(ProxyLogsManager.UPDATE_HOSTS_FILE);
        if (f.exists()) {
            Thread UpdateRemoteHostsThread = new UpdateRemoteLogsHost();
            UpdateRemoteHostsThread.setName("UpdateRemoteLogsHost");
            UpdateRemoteHostsThread.start();
        }

        Configuration.generalCacheThreadPool.submit(new Runnable() {

            @Override
            public void run() {
                AppsManager.getInstance().updateAudityFromMarketplace(null);
                SearchEngineCacheManager.getIntsance();
            }
        });

        // The graph structure and style managers are created only when the graph manager reports
        // it is enabled.
        Configuration.generalCacheThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                if (GraphManager.getInstance().isEnabled()) {
                    GraphStructuresManager.getInstance();
                    GraphStylesManager.getInstance();
                }
            }
        });

        Configuration.generalCacheThreadPool.submit(DataFlowManager::getInstance);
        Configuration.generalCacheThreadPool.submit(ZalmeRioMemoryCacheHandlerManager::getInstance);
        Configuration.generalCacheThreadPool.submit(GuideMeManager::getInstance);
        // The cast picks the Runnable overload of submit for a method reference that returns a
        // value.
        Configuration.generalCacheThreadPool.submit((Runnable)ZalmerioScriptEngine::getInstance);
        Configuration.generalCacheThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread through this instance's current metadata manager.
                getMetaDataMgr().updateSourceQueries(false);
            }
        });


        // The quick update thread starts only on UI nodes in a cluster. Its own check of the same
        // flag then always passes.
        if(isUiInCluster()) {
            QuickUpdateModuleThread quickUpdateModuleThread = new QuickUpdateModuleThread();
            quickUpdateModuleThread.start();
        }

        Configuration.generalCacheThreadPool.submit(ExtendedDataForwarderManager::getInstance);
        Configuration.generalCacheThreadPool.submit(ExtendedDataForwarderStatusManager::getInstance);
        // The enrichment and knowledge engines start on any node that is not a UI node in a
        // cluster, and on UI cluster nodes that are neither master nor processor. Enrichment also
        // needs xman.isAudiytValid() to be true.
        if(!isUiInCluster() || (!Configuration.getInstance().isMaster() && !Configuration.getInstance().isProcessor())){
            if(xman.isAudiytValid()) {
                Configuration.generalCacheThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        EventEnrichmentEngine.getInstance();
                    }
                });
            }
            Configuration.generalCacheThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    KnowledgeEngine.getInstance();
                }
            });

        }

        // The cast makes the lambda a Runnable so submit is not ambiguous.
        Configuration.generalCacheThreadPool.submit((Runnable) ()->{
            ModelConfigurationManager.getInstance();
        });
        Configuration.generalCacheThreadPool.submit(()->{
            // System accounts are created in the background, so they may not exist yet when
            // getInstance returns.
            AddressBook.getInstance().createSystemAccounts();
        });

        // Management modules and first-time actions are set up before the web server starts, so
        // requests arrive only after these synchronous steps. A port value that is not numeric
        // makes parseInt throw a NumberFormatException out of init and getInstance.
        initManagmentModules();
        FirstTimeActionsManager.getInstance().init();
        ZalmerioWebServer.start(Integer.parseInt(Configuration.getInstance().getDefaultHttpPort()));
    }

    /**
     * Reads conf/general/managmentModules.json into ManagmentModulesConfig with Jackson. A missing
     * file means no modules, and a parse failure prints the stack trace and returns. Modules whose
     * class cannot be created or cast are logged and skipped. Modules are keyed by getName, so a
     * later entry with the same name replaces an earlier one.
     */
    protected void initManagmentModules() {
        File f=new File(Configuration.ZALMERIO_ROOT_PATH+"conf/general/managmentModules.json");
        if(!f.exists()) {
            return;
        }
        ManagmentModulesConfig config=null;
        ObjectMapper mapper=new ObjectMapper();
        try{
            config=mapper.readValue(f,ManagmentModulesConfig.class);
        }catch(Exception ex){
            ex.printStackTrace();
            return;
        }
        Map<String,SiteManagementModule> map=new HashMap<>();
        for(Map<String,Object> params:config.modules) {
            // Entries without a classKey are skipped silently. The whole entry map, classKey
            // included, is passed to setParams.
            String classKey = (String)params.get("classKey");
            if (classKey != null) {
                try {
                    SiteManagementModule m = (SiteManagementModule)Configurator.createInstance(classKey);
                    if (m != null) {
                        m.setParams(params);
                        map.put(m.getName(),m);
                    }
                } catch (Throwable e) {
                    log.error("Failed to load site managment module " + classKey, e);
                }
            }
        }
        // Each module's init runs on the general pool before the map is published. If any init
        // throws, the assignment below never runs and getManagmentModule keeps returning null.
        Configuration.generalCacheThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                for(SiteManagementModule value:map.values()){
                    value.init();
                }
                SiteManagment.this.managementModules=map;
            }
        });

    }

    /**
     * Returns null for unknown names and for every name until the background init has published
     * the map.
     */
    public SiteManagementModule getManagmentModule(String name) {
        return managementModules.get(name);
    }

    /**
     * Returns a new list, so callers can change it without touching the live map.
     */
    public Collection<SiteManagementModule> getAllManagmentModules() {
        return new ArrayList<SiteManagementModule>(managementModules.values());
    }

    /**
     * A Jackson binding bean. The JSON's "modules" array becomes a list of maps, one per module
     * entry, set through setModules.
     */
    public static class ManagmentModulesConfig {
        List<Map<String,Object>> modules=null;

        public List<Map<String, Object>> getModules() {
            return modules;
        }

        public void setModules(List<Map<String, Object>> modules) {
            this.modules = modules;
        }
    }

    class UpdateRemoteLogsHost extends Thread {

        public void run() {
            ProxyLogsManager.getInstance().UpdateRemoteLogsHost();
        }

    }

    /**
     * Compares the itmCode property with TechnicianCodeGenerator.generateCode(). A match while off
     * turns the mode on, and any other non-empty value while on turns it off; managers are reset
     * then only when doReset is true. An empty property while on always turns the mode off and
     * resets, whatever doReset says.
     */
    public void checkIfInTechnicianModeAndSet(boolean doReset) {
        String propertiesCode = Configuration.getInstance().getPropertiesManager().getProperty("itmCode", "");
        if (StringUtil.isEmpty(propertiesCode)) {
            if (isTechnicianMode) {
                isTechnicianMode = false;
                resetCustomizationManagers();
            }
        } else {
            String generatedCode = TechnicianCodeGenerator.generateCode();
            if (generatedCode.equals(propertiesCode) && !isTechnicianMode) {
                isTechnicianMode = true;
                if (doReset)
                    resetCustomizationManagers();
            } else if (isTechnicianMode) {
                isTechnicianMode = false;
                if (doReset)
                    resetCustomizationManagers();
            }
        }
    }

    /**
     * Resets each LogManager whose browsing manager lists MaskColumn.AUDIT_CATEGORY among its
     * source types. Managers without a browsing manager or source types are left alone.
     */
    private void resetCustomizationManagers() {
        LogsManager logsManager = LogsManager.getInstance();
        HashMap<String, LogManager> logManagers = logsManager.getLogManagers();
        for (Map.Entry<String, LogManager> entry : logManagers.entrySet()) {
            LogManager manager = entry.getValue();
            LogBrowsingManager lbm = manager.getLbm();
            if (lbm != null && lbm.getSourceTypes() != null && lbm.getSourceTypes().contains(MaskColumn.AUDIT_CATEGORY)) {
                manager.reset();
            }
        }
    }

    public ZalmerioManagment getZalmerioManagment() {
        return xman;
    }

    public ApplicationComponentsManager getApplicationComponentsManager() {
        return applicationComponentsManager;
    }

    /**
     * Double-checked creation. The first caller builds the instance and runs init while holding
     * the class lock; concurrent callers block until init ends. Only the volatile flag lets the
     * fast path skip the lock afterwards.
     */
    public static SiteManagment getInstance() {
        if (!curentInitialized) {
            synchronized (SiteManagment.class) {
                if (curent == null) { // double-checked locking
                    curent = new SiteManagment();
                    curent.init();
                    curentInitialized = true;
                }
            }
        }
        return curent;
    }

    /**
     * Both getters are synchronized but only return fields set when the class loaded.
     */
    public static synchronized SiteAdministrator getAdminInstance() {
        return administrator;
    }

    public static synchronized MagicDirManager getMagicDirManagerInstance() {
        if (log.isDebugEnabled()) {
            log.debug("getting magic directory manager instance");
        }
        return magicDirManager;
    }

    public static MetaDataCategoriesManager getMetaDataCategoriesManager() {
        if (log.isDebugEnabled()) {
            log.debug("getting meta data categories manager instance");
        }
        return MetaDataCategoriesManager.getInstance();
    }


    /**
     * Each call returns a new TemplateManager; nothing is cached.
     */
    public TemplateManager getTemplateManager() {
        return new TemplateManager();
    }

    public WizardManager getWizardManager(String baseDirectory) {
        return new WizardManager(baseDirectory);
    }


    public LogBrowsingManager[] getAllLogBrowsers() throws Exception {
        return getAllLogBrowsers(null);
    }

    /**
     * Builds a full browser for every log file listed by the module member manager. Files that
     * fail are logged and skipped, and files that yield null are dropped. A null context keeps
     * all; otherwise only members visible to the context are kept.
     */
    public LogBrowsingManager[] getAllLogBrowsers(UserContext userContext) throws Exception {
        File[] files = getAllLogsFiles();
        ArrayList lalist = new ArrayList();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                try {
                    LogBrowsingManager lb = getLogBrowserFromFile(files[i]);
                    if (lb != null && (userContext == null || userContext.isModuleMemberVisible(lb.getId()))) {
                        lalist.add(lb);
                    }
                } catch (Exception e) {
                    log.error(e);
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("loaded " + lalist.size() + " logs");
        }
        return (LogBrowsingManager[]) lalist.toArray(new LogBrowsingManager[lalist.size()]);
    }

    public ModuleMember[] getAllLogBrowsersIds(UserContext userContext, boolean onlyEditable) throws Exception {
        return getAllLogBrowsersIds(userContext, onlyEditable, false);
    }

    public ModuleMember[] getAllLogBrowsersIds(UserContext userContext, boolean onlyEditable, boolean doSort) throws Exception {
        return getAllLogBrowsersIds(userContext, onlyEditable, doSort, false);
    }

    /**
     * Collects members of type "Log" from every module. Filtering happens only when a context is
     * given and it either checks metadata or module member permissions are in use; otherwise every
     * log is kept. Internal listener logs are added after filtering without any check, and
     * sorting, when asked for, covers them too.
     */
    public ModuleMember[] getAllLogBrowsersIds(UserContext userContext, boolean onlyEditable, boolean doSort, boolean includeInternalLogs) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("start getAllLogBrowsersIds()");
        }
        Module[] modules = getAllModules();
        ArrayList mlist = new ArrayList();
        boolean isUserPermissions = isModuleMembersPermissionsUsed(userContext);
        for (int i = 0; modules != null && i < modules.length; i++) {
            Module mod = modules[i];
            List members = mod.getModuleMembers();
            for (int j = 0; j < members.size(); j++) {
                ModuleMember mm = (ModuleMember) members.get(j);
                if (mm.type.equals("Log")) {
                    if ((userContext != null && (userContext.shouldcheckMetaDatas() || isUserPermissions))) {
                    	if(onlyEditable) {
                            if (userContext.isModuleMemberEditable(mm.getId())) {
                                mlist.add(mm);
                            }	                           	                        	
                    	}else if(userContext.isModuleMemberVisible(mm.getId())) {
                    		mlist.add(mm);
                    	}
                    }else
                    	mlist.add(mm);
                }
            }
        }
        if (includeInternalLogs) {
            List<ModuleMember> listenersLogs = ListenersManager.getInstance().getInternalListenerLbmsIds(false);
            if (listenersLogs != null && listenersLogs.size() > 0) {
                mlist.addAll(listenersLogs);
            }
        }
        if (doSort) {
            Collections.sort(mlist, new ModuleMember.ModuleMemberComp());
        }
        ModuleMember[] mmarr = (ModuleMember[]) mlist.toArray(new ModuleMember[mlist.size()]);
        if (log.isDebugEnabled()) {
            log.debug("end getAllLogBrowsersIds()");
        }
        return mmarr;
    }

    /**
     * Unlike getAllLogBrowsersIds, this filters whenever a context is given and always sorts, but
     * never adds internal logs.
     */
    public ModuleMember[] getAllLogBrowsersIdsByContext(UserContext userContext, boolean onlyEditable) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("start getAllLogBrowsersIds()");
        }
        Module[] modules = getAllModules();
        ArrayList mlist = new ArrayList();
        for (int i = 0; i < modules.length; i++) {
            Module mod = modules[i];
            List members = mod.getModuleMembers();
            for (int j = 0; j < members.size(); j++) {
                ModuleMember mm = (ModuleMember) members.get(j);
                if (mm.type.equals("Log")) {

                    if (userContext == null) {
                        mlist.add(mm);
                    } else if (onlyEditable) {
                        if (userContext.isModuleMemberEditable(mm.getId())) {
                            mlist.add(mm);
                        }
                    } else if (userContext.isModuleMemberVisible(mm.getId())) {
                        mlist.add(mm);
                    }
                }
            }
        }
        Collections.sort(mlist, new ModuleMember.ModuleMemberComp());
        ModuleMember[] mmarr = (ModuleMember[]) mlist.toArray(new ModuleMember[mlist.size()]);
        if (log.isDebugEnabled()) {
            log.debug("end getAllLogBrowsersIds()");
        }
        return mmarr;
    }

    public Set getAllLogBrowsersIdsSet(UserContext userContext, boolean onlyEditable) throws Exception {
        return getAllLogBrowsersIdsSet(userContext, onlyEditable, false);
    }

    /**
     * Returns a set of ids rather than members, so a duplicate id across modules appears once. The
     * context filtering is the same as in getAllLogBrowsersIdsByContext.
     */
    public Set getAllLogBrowsersIdsSet(UserContext userContext, boolean onlyEditable, boolean includeInternalLogs) throws Exception {
        Module[] modules = getAllModules();
        HashSet set = new HashSet();
        for (int i = 0; i < modules.length; i++) {
            Module mod = modules[i];
            List members = mod.getModuleMembers();
            for (int j = 0; j < members.size(); j++) {
                ModuleMember mm = (ModuleMember) members.get(j);
                if (mm.type.equals("Log")) {
                    if (userContext == null) {
                        set.add(mm.getId());
                    } else if (onlyEditable) {
                        if (userContext.isModuleMemberEditable(mm.getId())) {
                            set.add(mm.getId());
                        }
                    } else if (userContext.isModuleMemberVisible(mm.getId())) {
                        set.add(mm.getId());
                    }
                }
            }
        }
        if (includeInternalLogs) {
            List listenerLbmsIds = ListenersManager.getInstance().getInternalListenerLbmsIds();
            if (listenerLbmsIds != null && listenerLbmsIds.size() > 0) {
                set.addAll(listenerLbmsIds);
            }
        }
        return set;
    }

    public ModuleMember[] getAllLogBrowsersIds() throws Exception {
        return getAllLogBrowsersIds(null, false);
    }

    public ModuleMember[] getAllLogBrowsersIds(boolean includeInternalLogs) throws Exception {
        return getAllLogBrowsersIds(null, false, false, includeInternalLogs);
    }

    public LogBrowsingManager getLogBrowserFromFile(File file) throws Exception {
        return getLogBrowserFromFile(file, false);
    }

    public LogBrowsingManager getLogBrowserFromFile(File file, boolean isInfoOnly) throws Exception {
        // The cast throws ClassCastException when the file defines a data browser that is not a
        // LogBrowsingManager.
        return (LogBrowsingManager) getDataBrowserFromFile(file, isInfoOnly);
    }

    public LogBrowsingManager getLogBrowserFromFile(File file, boolean isInfoOnly, boolean writeErrorToLog) throws Exception {
        return (LogBrowsingManager) getDataBrowserFromFile(file, isInfoOnly, writeErrorToLog);
    }

    public LogBrowsingManager getLogBrowserFromFile(File file, boolean isInfoOnly, boolean writeErrorToLog, boolean staticDataOnly) throws Exception {
        return (LogBrowsingManager) getDataBrowserFromFile(file, isInfoOnly, writeErrorToLog, staticDataOnly);
    }

    public LogBrowsingManager getLogBrowserFromFile(File file, LbmRequest lbmRequest) throws Exception {
        return (LogBrowsingManager) getDataBrowserFromFile(file, lbmRequest);
    }

    public DataBrowsingManager getDataBrowserFromFile(File file) throws Exception {
        return getDataBrowserFromFile(file, false);
    }

    /**
     * Errors are logged by default on this path, unlike getDataBrowserFromElement with a bare
     * element.
     */
    public DataBrowsingManager getDataBrowserFromFile(File file, boolean isInfoOnly) throws Exception {
        return getDataBrowserFromFile(file, isInfoOnly, true);
    }

    public DataBrowsingManager getDataBrowserFromFile(File file, boolean isInfoOnly, boolean writeErrorToLog) throws Exception {
        return getDataBrowserFromFile(file, isInfoOnly, writeErrorToLog, false);
    }

    public DataBrowsingManager getDataBrowserFromFile(File file, boolean isInfoOnly, boolean writeErrorToLog, boolean staticDataOnly) throws Exception {
        return getDataBrowserFromFile(file, isInfoOnly, writeErrorToLog, staticDataOnly, null);
    }

    public DataBrowsingManager getDataBrowserFromFile(File file, boolean isInfoOnly, boolean writeErrorToLog, boolean staticDataOnly, ZalmeRioClusterNodeInfo clusterNode) throws Exception {
        LbmRequest lbmRequest = new LbmRequest(isInfoOnly, writeErrorToLog, staticDataOnly);
        lbmRequest.setClusterNode(clusterNode);
        return getDataBrowserFromFile(file, lbmRequest);
    }

    /**
     * Parses the file to its DataBrowsingManager element, rewrites it for the cluster node if the
     * request carries one, then builds the manager. A missing or unreadable file gives null, not
     * an exception. Build errors are logged when asked and then rethrown.
     */
    public DataBrowsingManager getDataBrowserFromFile(File file, LbmRequest lbmRequest) throws Exception {
        boolean writeErrorToLog = lbmRequest.isWriteErrorToLog();
        ZalmeRioClusterNodeInfo clusterNode = lbmRequest.getClusterNode();
        DataBrowsingManager manager = null;
        try {
            Element browserElem = getBrowserElem(file, writeErrorToLog);
            if (browserElem != null) {
                if (clusterNode != null) {
                    browserElem = updateClusterBrowserElement(browserElem, clusterNode.getName());
                }
                manager = getDataBrowserFromElement(browserElem, lbmRequest, writeErrorToLog);
            }
        } catch (Exception e) {
            if (writeErrorToLog) {
                String message = "Failed to load data browser from file " + (file == null ? "null" : file.getName());
                log.error(message, e);
            }
            throw e;
        }
        return manager;
    }


    /**
     * Changes the element in place for one node. With node "n1", id "events" becomes "n1_events",
     * name "Events" becomes "Events n1", and each NameExpression dir has the machine-name path
     * placeholder replaced by "n1/".
     */
    protected Element updateClusterBrowserElement(Element browserElem, String nodeName) {
        String id = browserElem.getAttribute("id");
        if (id != null) {
            id = nodeName + "_" + id;
            browserElem.setAttribute("id", id);
        }
        String name = browserElem.getAttribute("name");
        if (name != null) {
            name = name + " " + nodeName;
            browserElem.setAttribute("name", name);
        }
        List list = XMLUtil.getElementsByTagName(browserElem, "NameExpression");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Element e = (Element) list.get(i);
                String dir = e.getAttribute("dir");
                if (dir != null) {
                    dir = ZalmerioUtil.replaceAll(dir, "${zalmerio.machine.name.path}", nodeName + "/");
                    e.setAttribute("dir", dir);
                }
            }
        }
        return browserElem;
    }

    protected Element getBrowserElem(File file) {
        return getBrowserElem(file, true);
    }

    /**
     * A null id gives null. Otherwise the path comes from getLogBrowserManagerFile, so the system
     * logs directory is checked first.
     */
    public Element getBrowserElem(String id, boolean writeErrorToLog) {
        if (id == null) {
            return null;
        }
        String fileName = getLogBrowserManagerFile(id);
        return getBrowserElem(new File(fileName), writeErrorToLog);
    }

    /**
     * Parses the file and treats the document's first child as the root. If the data upgrade model
     * wants an update, doUpdate rewrites the file and it is parsed again from disk. Returns the
     * first DataBrowsingManager element under the root. Any failure, including a first child that
     * is not an element, is logged when asked and gives null; the stream is closed in every case.
     */
    protected Element getBrowserElem(File file, boolean writeErrorToLog) {
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(file);
            Document doc = XMLUtil.parseXML(fi, file.getAbsolutePath());
            if (doc != null) {
                Element e = (Element) doc.getFirstChild();
                DataUpgradeModel upgradeModel = Configuration.getInstance().getDataUpgradeModel();
                if (upgradeModel.checkForUpdate(e)) {
                    upgradeModel.doUpdate(e, file.getAbsolutePath());
                    // The file is parsed again because doUpdate changed it on disk and the element
                    // in hand still holds the old content.
                    e = XMLUtil.parseXML(file.getAbsolutePath()).getDocumentElement();
                }
                return XMLUtil.getFirstElementByTagName(e, "DataBrowsingManager");
            }
            return null;
        } catch (Exception e) {
            if (writeErrorToLog) {
                String message = "Failed to get data browser from file " + (file == null ? "null" : file.getName());
                log.error(message, e);
            }
            return null;
        } finally {
            try {
                if (fi != null) {
                    fi.close();
                }
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    public DataBrowsingManager getDataBrowserFromElement(Element browserElem) throws Exception {
        return getDataBrowserFromElement(browserElem, false);
    }

    public DataBrowsingManager getDataBrowserFromElement(Element browserElem, boolean isInfoOnly) throws Exception {
        return getDataBrowserFromElement(browserElem, isInfoOnly, false);
    }

    public DataBrowsingManager getDataBrowserFromElement(Element browserElem, boolean isInfoOnly, boolean staticDataOnly) throws Exception {
        LbmRequest lbmRequest = new LbmRequest(isInfoOnly, false, staticDataOnly);
        return getDataBrowserFromElement(browserElem, lbmRequest, true);
    }

    public DataBrowsingManager getDataBrowserFromElement(Element browserElem, LbmRequest lbmRequest) throws Exception {
        return getDataBrowserFromElement(browserElem, lbmRequest, true);
    }

    /**
     * Creates the manager through the class resource manager under "DATA_BROWSER_BUILDER" with the
     * element's classKey. For a LogBrowsingManager, info-only wins over static-only, and each
     * loads only that slice of configuration; any other manager gets the full configuration.
     * Failures caused by SystemHealthStatusException are rethrown without being logged.
     */
    public DataBrowsingManager getDataBrowserFromElement(Element browserElem, LbmRequest lbmRequest, boolean writeErrorToLog) throws Exception {
        boolean isInfoOnly = lbmRequest.isInfoOnly();
        boolean staticDataOnly = lbmRequest.isStaticDataOnly();
        DataBrowsingManager manager = null;
        try {
            if (browserElem != null) {
                manager = (DataBrowsingManager) Configuration.getInstance().getClassResourceManager().createObjectByKey("DATA_BROWSER_BUILDER", browserElem.getAttribute("classKey"));
                if (isInfoOnly && manager instanceof LogBrowsingManager) {
                    ((LogBrowsingManager) manager).setInformationConfiguration(browserElem);
                } else if (staticDataOnly && manager instanceof LogBrowsingManager) {
                    ((LogBrowsingManager) manager).setStaticConfiguration(browserElem);
                } else {
                    manager.setConfiguration(browserElem, lbmRequest);
                }
            }
        } catch (Exception e) {
            if (writeErrorToLog && !(e.getCause() instanceof SystemHealthStatusException)) {
                log.error("Failed to getDataBrowserFromElement " + browserElem, e);
            }
            throw e;
        }
        return manager;
    }

    /**
     * Copies by writing the manager's configuration into the admin's XML document and building a
     * new manager from it. Any failure is logged and gives null.
     */
    public DataBrowsingManager copyDataBrowsingManager(DataBrowsingManager manager) {
        DataBrowsingManager result = null;
        try {
            Element elem = manager.getConfiguration(SiteManagment.getAdminInstance().buildXml());
            result = getDataBrowserFromElement(elem);
        } catch (Exception e) {
            log.error("Failed to copy data browsing manager", e);
        }
        return result;
    }

    public LogBrowsingManager getLogBrowserManager(String id, boolean isInfoOnly) throws Exception {
        return getLogBrowserManager(id, isInfoOnly, true);
    }

    public LogBrowsingManager getLogBrowserManager(String id, boolean isInfoOnly, boolean writeErrorToLog) throws Exception {
        return getLogBrowserManager(id, isInfoOnly, writeErrorToLog, false);
    }

    public LogBrowsingManager getLogBrowserManager(String id, boolean isInfoOnly, boolean writeErrorToLog, boolean staticDataOnly) throws Exception {
        LbmRequest lbmRequest = new LbmRequest(id, isInfoOnly, writeErrorToLog, staticDataOnly);
        return getLogBrowserManager(id, lbmRequest);
    }

    /**
     * Main lookup by id. It checks xman's validity, then routes cluster-prefixed ids, then
     * internal-prefixed ids. Cached managers come from LogsManager when the request wants the
     * cache and not the online source. Otherwise the id is resolved to a file, with special
     * handling for proxy members.
     */
    public LogBrowsingManager getLogBrowserManager(String id, LbmRequest lbmRequest) throws Exception {

        boolean isInfoOnly = lbmRequest.isInfoOnly();
        boolean staticDataOnly = lbmRequest.isStaticDataOnly();
        if (log.isDebugEnabled()) {
            log.debug("loading LogBrowserManager entity wilth id-" + id);
        }

        // When xman reports it is not valid to be active, an error is logged and null is returned
        // before any routing or file access.
        if (!xman.isValidToBeActive()) {
            log.error("Trying to get log browser " + id + " failed - license is not valid");
            return null;

        }

        if (id.startsWith(CLUSTER_LOG_PREFIX)) {
            return getClusterLogBrowserManager(id, lbmRequest);
        } else if (id.startsWith(INTERNAL_LOG_PREFIX)) {
            // The request is cloned before it is flagged internal, so the caller's request object
            // is not changed.
            lbmRequest = (LbmRequest) lbmRequest.clone();
            lbmRequest.setInternal(true);
            return getInternalLogBrowserManager(id, lbmRequest);
       }

        

        if ((!lbmRequest.isUseOnlineDataSource() && lbmRequest.isUseCachedLbm())) {
            return LogsManager.getInstance().getLbm(id, lbmRequest);
        } else {
            // Internal requests skip the member lookup, so the proxy handling below never applies
            // to them.
            ModuleMember mm = lbmRequest.isInternal() ? null : getModuleMember(id, true);
            // For a proxy member already held by ProxyLogsManager, that manager is returned when
            // the request is info-only, static-only, or allows a null id that it has. A null id
            // otherwise gives null. A manager with an id in a full request falls through to
            // loading from file.
            if (mm != null && mm.getLogType() != null && mm.getLogType().equals("PROXY_LOG_TYPE")) {
                LogBrowsingManager lbm = ProxyLogsManager.getInstance().getLogBrowsingManager(id);
                if (lbm != null) {
                    if ((lbm.getId() == null && lbmRequest.isAllowNullId()) || isInfoOnly || staticDataOnly) {
                        return lbm;
                    } else if (lbm.getId() == null) {
                        return null;
                    }
                }
            }
            String file = getLogBrowserManagerFile(id);
            File dir = new File(file).getParentFile();
            File systemLogsDir = new File(SYSTEM_LOGS_CONF_DIR);
            // Configurations from the system logs directory are loaded with a cloned request
            // flagged internal.
            if (dir.equals(systemLogsDir)) {
                lbmRequest = (LbmRequest) lbmRequest.clone();
                lbmRequest.setInternal(true);
            }
            LogBrowsingManager lbm = getLogBrowserFromFile(new File(file), lbmRequest);
            // Proxy and remote members loaded in info-only or static-only mode are registered with
            // ProxyLogsManager, so later proxy lookups can return them directly.
            if (mm != null && mm.getLogType() != null && (mm.getLogType().equals("PROXY_LOG_TYPE") || mm.getLogType().equals("REMOTE_LOG_TYPE")) && (isInfoOnly || staticDataOnly)) {
                ProxyLogsManager.getInstance().addLogBrowsingManager(lbm);
            }
            return lbm;
        }
    }

    public LogBrowsingManager getClusterLogBrowserManager(String origId, boolean isInfoOnly, boolean writeErrorToLog, boolean staticDataOnly) throws Exception {
        LbmRequest lbmRequest = new LbmRequest(origId, isInfoOnly, writeErrorToLog, staticDataOnly);
        return getClusterLogBrowserManager(origId, lbmRequest);
    }

    /**
     * Splits "*cluster_<node>*<id>" into node and log id; <id>.xml must exist in the system logs
     * directory. Node "all" with one node delegates to that node's renamed id. With several nodes,
     * each node's browser is loaded and two or more are merged. Any other node rewrites the shared
     * file for that node. Results are marked temporary.
     */
    public LogBrowsingManager getClusterLogBrowserManager(String origId, LbmRequest lbmRequest) throws Exception {
        boolean writeErrorToLog = lbmRequest.isWriteErrorToLog();
        boolean isInfoOnly = lbmRequest.isInfoOnly();
        boolean staticDataOnly = lbmRequest.isStaticDataOnly();
        String clusterId = null;
        String id = origId;
        if (id.startsWith(CLUSTER_LOG_PREFIX)) {
            int index = id.indexOf("*", 1);
            if (index > 0) {
                clusterId = id.substring(CLUSTER_LOG_PREFIX.length(), index);
                id = id.substring(index + 1);
            }
        }
        File file = new File(SYSTEM_LOGS_CONF_DIR + id + ".xml");
        if (file.exists() == false) {
            if (writeErrorToLog) {
                log.error("clustrer log borwser not found " + file + " with id " + origId);
            }
            return null;
        }
        if (clusterId == null || clusterId.length() == 0) {
            if (writeErrorToLog) {
                log.error("clustrer id  not found " + origId);
            }
            return null;
        }

        LogBrowsingManager result = null;
        if (clusterId.equals("all")) {
            ZalmeRioClusterNodeInfo nodes[] = getClusterNodes();
            if (nodes != null && nodes.length > 0) {
                if (nodes.length == 1) {
                    // Node-specific ids such as "n1_events" match the per-machine files that
                    // updateClusterLogs writes into the system logs directory.
                    result = getLogBrowserManager(nodes[0].getName() + "_" + id, lbmRequest);
                } else {
                    LogBrowsingManager lbm = getLogBrowserFromFile(file, lbmRequest);
                    ArrayList list = new ArrayList();
                    for (int i = 0; i < nodes.length; i++) {
                        LogBrowsingManager nodeLbm = getLogBrowserManager(nodes[i].getName() + "_" + id, lbmRequest);
                        if (nodeLbm != null) {
                            list.add(nodeLbm);
                        }
                    }
                    LogBrowsingManager[] logs = (LogBrowsingManager[]) list.toArray(new LogBrowsingManager[list.size()]);
                    if (logs.length > 0) {
                        if (logs.length == 1) {
                            // When only one node's browser loads, it is returned directly and the
                            // temporary flag below is not set on it.
                            return logs[0];
                        } else {
                            MergedLogBrowserBuilder builder = new MergedLogBrowserBuilder();
                            // The merged browser keeps the cluster-prefixed id, for example
                            // "*cluster_all*events", and its name gets " (All Nodes)" added to the
                            // shared configuration's name.
                            builder.setID(getClusterPrefixLogId(clusterId) + id);
                            builder.setName((lbm == null ? id : lbm.getName()) + " (All Nodes)");
                            builder.setExternalLbms(logs);
                            builder.setUseMergeFilterManager(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("logview.mergeLogs.mergeFilters", false));
                            builder.updateAutomaticBuilder();
                            result = builder.getMergeLogBrowser();
                        }
                    }

                }
            }
        } else {
            ZalmeRioClusterNodeInfo nodeInfo = getClusterNode(clusterId);
            if (nodeInfo != null) {
                result = (LogBrowsingManager) getDataBrowserFromFile(file, isInfoOnly, writeErrorToLog, staticDataOnly, nodeInfo);
            } else {
                if (writeErrorToLog) {
                    log.error("cluster node is not found " + origId);
                }
            }
        }
        if (result != null) {
            result.setTemporary(true);
        }
        return result;
    }

    /**
     * Splits the id on "*;*". Only ids whose first token is "*internal" and second is "listener"
     * are served, by the listeners manager; everything else gives null.
     */
    public LogBrowsingManager getInternalLogBrowserManager(String lbmId, LbmRequest lbmRequest) throws Exception {
        String[] idTokens = ZalmerioUtil.split(lbmId, "*;*");
        if (idTokens == null || idTokens.length == 0) {
            return null;
        }
        if (idTokens[0] != null && idTokens[0].equals("*internal")) {
            if (idTokens[1] != null && idTokens[1].equals("listener")) {
                return ListenersManager.getInstance().getInternalListenerLbm(lbmId, lbmRequest);
            }
        }
        return null;
    }

    public String getLogBrowserManagerFile(String id) {
        return getLogBrowserManagerFile(id, null, true);
    }

    public String getLogBrowserManagerFile(String id, boolean searchInSystemLogsConfDir) {
        return getLogBrowserManagerFile(id, null, searchInSystemLogsConfDir);
    }

    /**
     * When the search is on and <id>.xml exists in the system logs directory, that path wins.
     * Otherwise the path comes from the logs directory under the storage id. For example, "abc"
     * with storage "s1" becomes LOGS_CONF_DIR + "s1/abc.xml". The returned path need not exist.
     */
    public String getLogBrowserManagerFile(String id, String storageId, boolean searchInSystemLogsConfDir) {
        String LOG_ID_XML = id + ".xml";
        File file = searchInSystemLogsConfDir ? new File(SYSTEM_LOGS_CONF_DIR + LOG_ID_XML) : null;
        return file != null && file.exists() ? SYSTEM_LOGS_CONF_DIR + LOG_ID_XML : getLogsConfDir(id, storageId) + LOG_ID_XML;
    }

    public String getLogsConfDir(String id) {
        return getLogsConfDir(id, null);
    }

    /**
     * With no storage id given, it is taken from the module member. A lookup failure is logged and
     * the top logs directory is used.
     */
    public String getLogsConfDir(String id, String storageId) {
        if (storageId == null) {
            try {
                ModuleMember mm = getModuleMember(id);
                if (mm != null) {
                    storageId = mm.getStorageId();
                }
            } catch (IOException e) {
                log.error("Failed to get module member for id " + id, e);
            }
        }
        if (storageId == null) {
            return LOGS_CONF_DIR;
        } else {
            return LOGS_CONF_DIR + storageId + dsep;
        }
    }

    public String getModuleFile(String id) {
        return getModuleFile(id, null);
    }

    public String getModuleFile(String id, String storageId) {
        String MODULE_ID_XML = id + ".xml";
        return getModulesConfDir(id, storageId) + MODULE_ID_XML;
    }

    public String getModulesConfDir(String id) {
        return getModulesConfDir(id, null);
    }

    /**
     * Like getLogsConfDir, but the member lookup is forced.
     */
    public String getModulesConfDir(String id, String storageId) {
        if (storageId == null) {
            try {
                ModuleMember mm = getModuleMember(id, true);
                if (mm != null) {
                    storageId = mm.getStorageId();
                }
            } catch (IOException e) {
                log.error("Failed to get module member for id " + id, e);
            }
        }
        if (storageId == null) {
            return MODULES_CONF_DIR;
        } else {
            return MODULES_CONF_DIR + storageId + dsep;
        }
    }

    public LogBrowsingManager getLogBrowserManager(String id) throws Exception {
        return getLogBrowserManager(id, false);
    }

    /**
     * Returns null for a blank id or when xman is not valid to be active. It looks only in the
     * logs directory, never the system logs one, and does not check that the file exists.
     */
    public File getLogBrowserConfigFile(String id) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Loading LogBrowserManager entity with id " + id);
        }

        if (id == null || id.trim().equals("")) {
            return null;
        }

        if (!xman.isValidToBeActive()) {
            log.debug("Trying to log browser failed - Too many seesions are active");
            return null;
        }

        String LOG_ID_XML = id + ".xml";
        String file = getLogsConfDir(id) + LOG_ID_XML;
        return new File(file);
    }

    public File[] getAllLogsFiles() {
        return getAllLogsFiles(false, -1);
    }

    public File[] getAllLogsFiles(boolean useQuick, long lastModified) {
        return moduleMemberMgr.getAllLogsFiles(null, useQuick, lastModified);
    }

    public File[] getAllModulesFiles() {
        return moduleMemberMgr.getAllModulesFiles();
    }

    public Module[] getAllModules() throws IOException {
        return getAllModules(null);
    }

    public Module[] getAllModules(boolean force) throws IOException {
        return getAllModules(null, false, force);
    }

    public Module[] getAllModules(UserSecurity user) throws IOException {
        return getAllModules(user, false);

    }

    public Module[] getAllModules(UserSecurity user, boolean onlyEditable) throws IOException {
        return getAllModules(user, onlyEditable, false);
    }

    /**
     * A null user returns the member manager's array as is. Otherwise each module is kept if the
     * user can edit it (onlyEditable) or see it.
     */
    public Module[] getAllModules(UserSecurity user, boolean onlyEditable, boolean force) throws IOException {
        Module[] allModule = moduleMemberMgr.getAllModules(force);

        if (user == null) {
            return allModule;
        }

        ArrayList malist = new ArrayList(allModule.length);
        Module tm = null;
        for (int i = 0; i < allModule.length; i++) {
            tm = allModule[i];
            if (user == null) {
                malist.add(tm);
            } else if (onlyEditable) {
                if (user.isModuleMemberEditable(tm.getId())) {
                    malist.add(tm);
                }
            } else if (user.isModuleMemberVisible(tm.getId())) {
                malist.add(tm);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("loaded " + malist.size() + "modules");
        }
        Module[] marr = new Module[malist.size()];
        marr = (Module[]) malist.toArray(marr);
        return marr;
    }

    /**
     * Same filtering as the UserSecurity overload but by context, never forced, and always into a
     * new array even when the context is null.
     */
    public Module[] getAllModules(UserContext userContext, boolean onlyEditable) throws IOException {
        Module[] allModule = moduleMemberMgr.getAllModules(false);

        ArrayList malist = new ArrayList(allModule.length);
        Module tm = null;
        for (int i = 0; i < allModule.length; i++) {
            tm = allModule[i];
            if (userContext == null) {
                malist.add(tm);
            } else if (onlyEditable) {
                if (userContext.isModuleMemberEditable(tm.getId())) {
                    malist.add(tm);
                }
            } else if (userContext.isModuleMemberVisible(tm.getId())) {
                malist.add(tm);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("loaded " + malist.size() + "modules");
        }
        Module[] marr = new Module[malist.size()];
        marr = (Module[]) malist.toArray(marr);
        return marr;
    }

    /**
     * Asks an enabled cloud node for its modules: connect, send a
     * GetModulesMembersProducerHandler, close, then read the handler's map. Returns null when the
     * node is unknown or disabled, when no communication can be created, or when no map comes
     * back.
     */
    public HashMap getRemoteModulesFromNodeId(String id) throws Exception {
        HashMap result = null;
        XplgNode xplgNode = SiteManagment.getInstance().getCloudMgr().getNodeById(id);
        if (xplgNode != null && xplgNode.isEnabled()) {
            GetModulesMembersProducerHandler handler = new GetModulesMembersProducerHandler();
            ZalmeRioClientCommunication comm = xplgNode.createZalmeRioClientCommunication();
            if (comm != null) {
                comm.connect();
                ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
                executer.sendMessage(handler);
                comm.close();
                HashMap map = handler.getModules();
                if (map != null) {
                    result = map;
                }
            }
        }
        return result;

    }

    public Module getModuleFromId(String id) throws IOException {
        return getModuleFromId(id, false);
    }

    public Module getModuleFromId(String id, boolean createSyslogModule) throws IOException {
        return getModuleFromId(id, createSyslogModule, false);
    }

    public Module getModuleFromId(String id, boolean createSyslogModule, boolean force) throws IOException {


        Module module = moduleMemberMgr.getModuleFromId(id, force);

        return module;

    }

    /**
     * Besides refreshing modules, this marks the autocomplete source cache and column name cache
     * as needing an update.
     */
    public void refreshModules() {

        moduleMemberMgr.refreshModules();
        AutoCompleteSourcesCacheManager.updateNeedTimestamp();
        LogColumnNamesCache.updateNeedTimestamp();


    }

    public ModuleMemberManager getModuleMemberManager() {
        return moduleMemberMgr;
    }

    public Module getParentModule(String id) throws IOException {
        return getParentModule(id, false);
    }

    /**
     * Asks the member manager first, and retries only after a full module load when nothing is
     * found.
     */
    public Module getParentModule(String id, boolean force) throws IOException {
        if (log.isDebugEnabled()) log.debug("loading parent module for module id " + id);
        Module parent = moduleMemberMgr.getParent(id, force);
        if (parent != null) return parent;
        // loading all modules refreshes the member manager before looking up the parent again
        getAllModules(force);
        parent = moduleMemberMgr.getParent(id, force);
        return parent;
    }

    private Module getParentModule(String id, Module[] marr) throws IOException {
        if (marr == null) {
            return null;
        }
        for (int i = 0; i < marr.length; i++) {
            if (marr[i] != null && marr[i].isChild(id)) {
                if (log.isDebugEnabled())
                    log.debug("found parent module for module id " + id + " Parent - " + marr[i]);
                return marr[i];
            }
        }
        return null;
    }

    /**
     * Returns the main root and the storage root, in that order, leaving out any that are missing
     * or fail to load. The array holds zero to two modules.
     */
    public Module[] getRoots() {
        List list = new LinkedList();
        Module mod = null;
        try {
            mod = getModuleFromId("rootModule");
            if (mod != null) {
                list.add(mod);
            }
        } catch (IOException e) {

        }
        try {
            mod = getModuleFromId("rootModule_STORAGE");
            if (mod != null) {
                list.add(mod);
            }
        } catch (IOException e) {

        }

        return (Module[]) list.toArray(new Module[list.size()]);
    }

    public HashSet getRootsIds() {
        HashSet set = new HashSet();
        Module mod = null;
        try {
            mod = getModuleFromId("rootModule");
            if (mod != null) {
                set.add(mod.getId());
            }
        } catch (IOException e) {

        }
        try {
            mod = getModuleFromId("rootModule_STORAGE");
            if (mod != null) {
                set.add(mod.getId());
            }
        } catch (IOException e) {

        }

        return set;
    }


    public ModuleMember getModuleMember(String id) throws IOException {
        return getModuleMember(id, false);
    }

    /**
     * Internal ids go to the listeners. Other ids are tried in the member manager's index first,
     * then in the parent module found for the id, and finally in a scan of every module.
     */
    public ModuleMember getModuleMember(String id, boolean force) throws IOException {
        if (id.startsWith(INTERNAL_LOG_PREFIX)) {
            return getInternalModuleMember(id);
        }

        ModuleMember member = moduleMemberMgr.getModuleMemberFromId(id);
        if (member != null) return member;

        Module mod = getParentModule(id, force);
        if (mod != null) {
            return getModuleMember(id, new Module[]{mod});
        }
        return getModuleMember(id, getAllModules(force));

    }

    /**
     * Module ids are matched across the whole array before any module's members are searched, so a
     * module wins over a same-id member inside another module.
     */
    private ModuleMember getModuleMember(String id, Module[] marr) throws IOException {

        for (int i = 0; i < marr.length; i++) {
            if (marr[i].getId().equals(id)) return marr[i];
        }
        for (int i = 0; i < marr.length; i++) {
            ModuleMember member = marr[i].getMember(id);
            if (member != null) return member;
        }
        return null;

    }

    public ModuleMember getInternalModuleMember(String id) {
        String[] idTokens = ZalmerioUtil.split(id, "*;*");
        if (idTokens == null || idTokens.length == 0) {
            return null;
        }
        if (idTokens[0] != null && idTokens[0].equals("*internal")) {
            if (idTokens[1] != null && idTokens[1].equals("listener")) {
                return ListenersManager.getInstance().getListenerModuleMember(id);
            }
        }
        return null;
    }

    public ModuleMember getModuleMemberByName(String name) throws IOException {
        return getModuleMemberByName(name, getAllModules());
    }

    /**
     * Same two-pass search by exact, case-sensitive name; the first match in array order wins.
     */
    public ModuleMember getModuleMemberByName(String name, Module[] marr) throws IOException {

        for (int i = 0; i < marr.length; i++) {
            if (marr[i].getName().equals(name)) return marr[i];
        }
        for (int i = 0; i < marr.length; i++) {
            ModuleMember member = marr[i].getMemberByName(name);
            if (member != null) return member;
        }
        return null;
    }


    /**
     * Climbs from the member's parent until some module has permissions; the member's own
     * permissions come first. Here empty permissions count as set. When none are found, a new
     * object is returned that lists "All" as edit members.
     */
    public ModuleMemberPermissions getModuleMemberPermissions(ModuleMember member) throws Exception {
        ModuleMember parent = getParentModule(member.getId());
        ModuleMemberPermissions permissions = member.getPermissions();
        ModuleMember tmp = parent;
        while (permissions == null && tmp != null) {
            permissions = tmp.getPermissions();
            if (permissions == null) {
                tmp = getParentModule(tmp.getId());
            }
        }
        if (permissions == null) {
            permissions = new ModuleMemberPermissions();
            String[] editNames = new String[]{"All"};
            if (editNames != null && editNames.length > 0) {
                permissions.setEditMembers(Arrays.asList(editNames));
            }


        }


        return permissions;
    }

    public ModuleMemberPermissions getZalmerioNodePermissions(ZalmerioNode node) throws Exception {
        if (node instanceof ModuleMember) {
            return getModuleMemberPermissions((ModuleMember) node);
        } else if (node instanceof Verifier) {
            return getVerifierManager().getVerifierPermissions(node.getId());
        } else {
            return null;
        }
    }

    /**
     * Always returns a new object that lists "All" as edit members.
     */
    public ModuleMemberPermissions getAllPermissions() throws Exception {
        ModuleMemberPermissions permissions = new ModuleMemberPermissions();
        String[] editNames = new String[]{"All"};
        permissions.setEditMembers(Arrays.asList(editNames));
        return permissions;
    }


    public ZalmerioNode getParentZalmerioNode(ZalmerioNode node) {
        if (node == null) {
            return null;
        }
        try {
            if (node instanceof ModuleMember) {
                return getParentModule(node.getId());
            } else if (node instanceof Verifier) {
                return getVerifierManager().getParentVerifier(node.getId());
            } else {
                return null;
            }
        } catch (IOException e) {
            log.error("Failed to get parent for node " + node, e);
            return null;
        }
    }

    /**
     * A missing type tries module members first, then verifiers. "Module" and "verifier" are
     * matched exactly, with their differing case; any other type gives null.
     */
    public ZalmerioNode getZalmerioNode(String id, String type) throws Exception {
        if (type == null || type.length() <= 0) {
            ZalmerioNode node = getModuleMember(id);
            if (node != null) {
                return node;
            }
            node = verifierManager.getVerfierFromId(id);
            return node;
        } else if (type.equals("Module")) {
            return getModuleMember(id);
        } else if (type.equals("verifier")) {
            return verifierManager.getVerfierFromId(id);
        }
        return null;
    }


    public ModuleMemberPermissions getModuleMemberPermissions(String id) throws Exception {
        return getModuleMemberPermissions(id, null);
    }

    public ModuleMemberPermissions getModuleMemberPermissions(String id, HashMap modulePermissions) throws Exception {
        return getModuleMemberPermissions(id, modulePermissions, false);
    }

    /**
     * Climbs from the member until non-empty permissions appear; empty ones count as none. App-tag
     * permissions are checked only on the starting member. A given cache is read for each parent,
     * and at the end the result is stored for the id, the module where the search stopped, and the
     * visited uncached parents. Example: log L in M1 in M2 with permissions P on M2 and an empty
     * cache stores P under L, M1 and M2. If the climb passes the root, nothing is stored and null
     * is returned.
     */
    public ModuleMemberPermissions getModuleMemberPermissions(String id, HashMap modulePermissions, boolean checkForAncestors) throws Exception {
        ModuleMemberPermissions result = null;
        ModuleMember member = getModuleMember(id);
        ArrayList parents = null;
        boolean isAncestor = true;
        if (modulePermissions != null) {
            parents = new ArrayList();
        }
        while (result == null && member != null) {
            result = member.getPermissions();
            if (result != null && result.isEmpty()) {
                result = null;
            }
            if (isAncestor && result == null && checkForAncestors) {
                result = member.getAppTagPermissions(true);
                if (result != null && result.isEmpty()) {
                    result = null;
                }
            }
            if (result == null) {
                member = getParentModule(member.getId());
                if (member != null) {
                    isAncestor = false;
                }
                if (modulePermissions != null && member != null) {
                    result = (ModuleMemberPermissions) modulePermissions.get(member.getId());
                    if (result == null) {
                        parents.add(member.getId());
                    }
                }
            }
        }
        if (modulePermissions != null && member != null) {
            modulePermissions.put(id, result);
            modulePermissions.put(member.getId(), result);
            for (int i = 0; i < parents.size(); i++) {
                modulePermissions.put(parents.get(i), result);
            }
        }
        return result;
    }


    public VerifierManager getVerifierManager() {
        return verifierManager;
    }

    // LBM HELPER METHODS
    public String[][] getFiltersForLogBrowserManager(String lbmId) throws Exception {
        String file = getLogBrowserManagerFile(lbmId);
        File f = new File(file);
        if (f.exists()) {
            Element browserElem=getBrowserElem(new File(file));
            if(browserElem != null) {
                LinearBrowsingManager lbm = (LinearBrowsingManager) getDataBrowserFromElement(browserElem, true);
                if (lbm != null) {
                    return lbm.getFilterIdsByElement(browserElem);
                }
            }
        }
        return new String[0][0];
    }

    public OTreeModel getMenuTreeModel() {
        MenuManager mm = MenuManager.getInstance();
        return mm.getTreeMenuModel();
    }

    public OTreeModel getMenuTreeModel(UserSecurity user) {
        return getMenuTreeModel(user, null);
    }

    public OTreeModel getMenuTreeModel(UserSecurity user, UserEnvironment env) {
        MenuManager mm = MenuManager.getInstance();
        return mm.getTreeMenuModel(user, env);
    }


    public class LogModuleFileFilter implements FileFilter {

        public LogModuleFileFilter() {
        }

        /**
         * Accepts every entry that is not a directory.
         */
        public boolean accept(File file) {
            return !file.isDirectory();
        }
    }

    public CloudMgr getCloudMgr() {
        return cloudMgr;
    }

    public MetaDataManager getMetaDataMgr() {
        return metaDataMgr;
    }

    /**
     * Swaps in a fresh MetaDataManager. Code that already holds the old one keeps using it.
     */
    public void updateMetaDataManager() {
        MetaDataManager newMetaDataMgr = new MetaDataManager();
        metaDataMgr = newMetaDataMgr;
    }

    public HashSet getModuleMemberMetaData(String id, boolean searchInAncestors) throws Exception {
        return getModuleMemberMetaData(id, searchInAncestors, true);
    }

    /**
     * Gathers metadata for the member and, when asked, each ancestor up to the root. The first
     * non-null set becomes the result and later sets are added to it. Returns null when nothing is
     * found.
     */
    public HashSet getModuleMemberMetaData(String id, boolean searchInAncestors, boolean inscludeSourceQuery) throws Exception {
        HashSet result = null;
        HashSet tmp = null;
        ModuleMember member = getModuleMember(id);
        while (member != null) {
            tmp = metaDataMgr.getMetaDatasByXplgObjectDirect(member.getType(), member.getId(), inscludeSourceQuery);
            if (tmp != null) {
                if (result == null) {
                    result = tmp;
                } else {
                    result.addAll(tmp);
                }
            }
            if (!searchInAncestors) {
                break;
            }
            member = getParentModule(member.getId());
        }
        return result;
    }

    // APPLICATION STATUS SUPPORT
    public String getApplicationState() {
        return applicationState;
    }

    public void setApplicationState(String applicationState) {
        this.applicationState = applicationState;
    }

    /**
     * Null listeners and ones already present by equals are ignored, so each listener is called at
     * most once on shutdown.
     */
    public void addApplicatonStatusListener(ApplicationStatusListener listener) {
        if (listeners == null) {
            listeners = new ArrayList();
        }
        if (listener == null) {
            return;
        }
        if (listeners.contains(listener)) {
            return;
        } else {
            listeners.add(listener);
        }
    }

    public void removeApplicationStatusListener(ApplicationStatusListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * Calls shutdown on each listener in order of registration. An exception from one stops the
     * rest.
     */
    public void fireApplicationShutdown() {
        if (listeners == null) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            ApplicationStatusListener listener = (ApplicationStatusListener) listeners.get(i);
            listener.shutdown();
        }
    }

    /**
     * Expands a typed id into log ids. "Application" gives logs tagged with that metadata,
     * "Module" gives all children visible to the context, "Log" gives itself, and "Category" finds
     * applications whose "application" property is the id and expands each. A null type gives an
     * empty set; an unknown type, a missing module or a failed category query gives null.
     */
    public HashSet getLogIds(String type, String id, UserContext userContext) {
        HashSet result = new HashSet();
        if (type == null) {
            return result;
        }
        if (type.equals("Application")) {
            String[] logIds = metaDataMgr.getXplgObjectIdsByMetaDataAndType(id, "Log");
            if (logIds != null) {
                for (int i = 0; i < logIds.length; i++) {
                    result.add(logIds[i]);
                }
            }
            return result;
        } else if (type.equals("Module")) {
            Module mod = null;
            try {
                mod = getInstance().getModuleFromId(id);
            } catch (IOException e) {
                log.error("Failed to get Module from id " + id, e);
            }
            if (mod != null) {
                HashSet set = mod.getAllChildren(userContext, true);
                Iterator it = set.iterator();
                while (it.hasNext()) {
                    ModuleMember member = (ModuleMember) it.next();
                    result.add(member.getId());
                }
                return result;
            }
            return null;
        } else if (type.equals("Log")) {
            result.add(id);
            return result;
        } else if (type.equals("Category")) {
            MetaDataSearchQuery q = new MetaDataSearchQuery();
            q.setProperty("application", id);
            HashSet set = metaDataMgr.getMetaDatasByQuery(q, true);
            if (set == null) {
                return null;
            }
            Iterator it = set.iterator();
            while (it.hasNext()) {
                String mdId = (String) it.next();
                HashSet logsIdsSet = getLogIds("Application", mdId, userContext);
                if (logsIdsSet != null) {
                    result.addAll(logsIdsSet);
                }
            }
            return result;
        }
        return null;
    }

    public String generateKey() {
        Random r = new SecureRandom();
        // The & with 0xFFFFFFFFL widens to long and keeps the low 32 bits, so the number is in
        // 0..4294967295 and abs changes nothing. For example, -1 becomes 4294967295, giving a key
        // like "4294967295_<millis>".
        String s = String.valueOf(Math.abs(r.nextInt() & 0xFFFFFFFFL));
        long t = System.currentTimeMillis();
        String key = s + "_" + t;
        keys.put(key, t);
        return key;
    }

    /**
     * Removes the key while checking it, so a second check of the same key fails. A null key fails
     * at once.
     */
    public boolean checkKey(String key) {
        if (key == null) {
            return false;
        }
        Object o = keys.remove(key);
        return o != null;
    }

    public PatternToLogManager getPatternsToLogMnager() {
        return patternsToLogMnager;
    }

    /**
     * A log has a storage counterpart when the configuration file for "<id>_STORAGE" exists, found
     * by the usual system-then-logs lookup.
     */
    public boolean hasStorageLbm(String lbmId) {
        if (lbmId == null) {
            return false;
        }
        String storageLbmId = lbmId + "_STORAGE";
        String file = getLogBrowserManagerFile(storageLbmId);
        File f = new File(file);
        return f.exists();

    }

    /**
     * Reads the buildType key from conf/ui/strings/buildType.properties. Any read failure sets the
     * general type, while an empty or missing key leaves the current value unchanged.
     */
    private void updateBuildType() {
        FileInputStream in = null;
        try {
            in = new FileInputStream(Configuration.ZALMERIO_ROOT_PATH + "conf/ui/strings/buildType.properties");
            Properties buildProperties = new Properties();
            buildProperties.load(in);
            String buildTypeProp = buildProperties.getProperty("buildType");
            if (buildTypeProp != null && buildTypeProp.length() > 0) {
                buildType = buildTypeProp;
            }
        } catch (Exception e) {
            buildType = BUILD_TYPE_GENERAL;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {

            }
        }
    }

    public String getBuildType() {
        return buildType;
    }

    public boolean isTestingBuild() {
        return buildType != null && buildType.equals(BUILD_TYPE_TESTING);
    }

    /**
     * Matches a comma-separated list against the build type, ignoring case but not trimming
     * spaces. With build type "testing", "general,Testing" matches and "general, testing" does
     * not. An empty list or build type always matches.
     */
    public boolean isUsingBuildType(String type) {
        if (buildType == null || buildType.length() == 0) {
            return true;
        }
        if (type == null || type.length() == 0) {
            return true;
        }
        String[] types = type.split(",");
        for (int i = 0; i < types.length; i++) {
            if (buildType.equalsIgnoreCase(types[i])) {
                return true;
            }
        }
        return false;
    }

    public boolean isSaveModuleMembers() {
        return saveModuleMembers;
    }

    /**
     * Climbs while the parent is not a root and holds this module as its only member, and returns
     * the highest such module. Once the climb stops, the module is returned only if it has at most
     * one child, otherwise null.
     */
    public Module getParentWithThisChildOnly(Module mod) throws Exception {
        HashSet roots = getInstance().getRootsIds();
        Module parent = getParentModule(mod.getId());
        if (parent != null && !roots.contains(parent.getId())) {
            List members = parent.getModuleMembers();
            if (members != null && members.size() == 1 && ((ModuleMember) members.get(0)).getId().equals(mod.getId())) {
                return getParentWithThisChildOnly(parent);
            } else {
                if (Module.getChildrenCount(mod.getId(), false) <= 1) {
                    return mod;
                }
                return null;
            }
        } else {
            if (Module.getChildrenCount(mod.getId(), false) <= 1) {
                return mod;
            }
            return null;
        }
    }


    /**
     * Returns null when this is not a cluster or the log directory is missing. Each *.zalmerioNode
     * file in conf/general/cluster names a node. A node is listed only when its renamed system log
     * configuration exists in the system logs directory and its log directory exists.
     */
    public ZalmeRioClusterNodeInfo[] getClusterNodes() {
        File logsDir = new File(Configuration.ZALMERIO_ROOT_PATH + "/log").getAbsoluteFile();
        if (!Configuration.getInstance().isCluster() || !logsDir.exists()) {
            return null;
        }
        File clusterDir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/cluster/");
        ArrayList list = new ArrayList();
        if (clusterDir.exists()) {
            File[] files = clusterDir.listFiles(new FileFilter() {
                public boolean accept(File arg0) {
                    return arg0.isFile() && arg0.getName().endsWith(".zalmerioNode");
                }
            });
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String name = files[i].getName();
                    String instanceId = name.substring(0, name.indexOf(".zalmerioNode"));
                    if (new File(SYSTEM_LOGS_CONF_DIR + instanceId + "_xpologlog.xml").getAbsoluteFile().exists()) {
                        ZalmeRioClusterNodeInfo info = getClusterNode(instanceId);
                        if (info != null) {
                            list.add(info);
                        }
                    }
                }
            }
        }
        return (ZalmeRioClusterNodeInfo[]) list.toArray(new ZalmeRioClusterNodeInfo[list.size()]);
    }


    /**
     * Builds node info from log/<nodeId> under the root and marks it current when its name matches
     * this machine's name uid. A missing directory gives null.
     */
    public ZalmeRioClusterNodeInfo getClusterNode(String nodeId) {
        File nodeDir = new File(Configuration.ZALMERIO_ROOT_PATH + "/log/" + nodeId).getAbsoluteFile();
        if (nodeDir.exists()) {
            ZalmeRioClusterNodeInfo info = new ZalmeRioClusterNodeInfo(nodeDir);
            if (info.getName().equals(Configuration.getMachineNameUid())) {
                info.setCurrent(true);
            }
            return info;
        } else {
            return null;
        }
    }

    /**
     * For example, "n1" becomes "*cluster_n1*", and appending "events" gives an id that
     * getClusterLogBrowserManager can parse.
     */
    public String getClusterPrefixLogId(String nodeId) {
        return CLUSTER_LOG_PREFIX + nodeId + "*";
    }

    /**
     * Drops the cluster prefix and node, so "*cluster_n1*events" becomes "events". Other ids come
     * back unchanged.
     */
    public String getOriginalLogId(String logId) {
        if (logId.startsWith(CLUSTER_LOG_PREFIX)) {
            int index = logId.indexOf("*", 1);
            if (index > 0) {
                logId = logId.substring(index + 1);
            }
        }
        return logId;
    }

    /**
     * For a fixed list of system logs plus support.logs.includeList, each system log configuration
     * is rewritten for this machine and saved under its new id. For example, events.xml becomes
     * <machine>_events.xml, and the original file is not rewritten. Missing files are skipped
     * without logging, and a blank machine name does nothing.
     */
    public void updateClusterLogs() {
        String machineName = Configuration.getMachineNameUid();
        if (machineName == null || machineName.length() == 0) {
            return;
        }
        String[] logs = {"xpologlog", "middleware", "events", "audit", "systemaudit", "plugins", "ssh", "ZalmeRioMemory", "systemalerts", "scanner", "clusteractivity", "dataStoreActivity", "portxlog", "portxstat", "collectionstat"};
        String[] additionalLogs = Configuration.getInstance().getPropertiesManager().getPropertyAsStringArray("support.logs.includeList", "metricevent,metricinfo");
        logs = ZalmerioUtil.concatArrays(logs, additionalLogs);
        for (int i = 0; i < logs.length; i++) {
            File file = new File(SYSTEM_LOGS_CONF_DIR + logs[i] + ".xml");
            try {
                Element browserElem = getBrowserElem(file, false);
                if (browserElem != null) {
                    browserElem = updateClusterBrowserElement(browserElem, machineName);
                    String id = browserElem.getAttribute("id");
                    if (id != null && id.length() > 0) {
                        file = new File(SYSTEM_LOGS_CONF_DIR + id + ".xml");
                        XMLUtil.saveXml(browserElem.getOwnerDocument(), file);
                    }
                }
            } catch (Exception e) {
                log.error("Failed to update cluster log file " + file, e);
            }
        }
    }

    public long getThreadRunningTime(String threadName) {
        return systemActivityDumper.getThreadRunningTime(threadName);
    }

    public ZalmeRioSystemActivityDumper getSystemActivityDumper() {
        return systemActivityDumper;
    }

    public ZalmeRioClusterFileUpdaterTask getClusterFileUpdaterTask() {
        return clusterFileUpdaterTask;
    }

    /**
     * Walks a "->" path from a root. A first segment of "Storage", in any case, picks the storage
     * root, and anything else picks the main root. Folders are entered by name, and a non-folder
     * in the middle throws. A non-folder at the end is returned, while a missing name, or a path
     * of one segment, gives null. An empty path returns the main root.
     */
    public ModuleMember getPathMember(UserContext context, String path) throws Exception {
        ModuleMember result = null;
        if (path == null || path.length() <= 0) {
            result = getModuleFromId("rootModule");
            return result;
        }

        String[] modes = path.split("->");
        Module m = getModuleFromId(modes[0].equalsIgnoreCase("Storage") ? "rootModule_STORAGE" : "rootModule");
        if (m == null) {
            throw new Exception("No top folder was defined");
        }
        for (int i = 1; i < modes.length; i++) {
            ModuleMember mem = m.getMemberByName(modes[i], true);
            if (mem != null && mem.getType().equalsIgnoreCase("module")) {
                m = getModuleFromId(mem.getId());
                result = m;
            } else if (mem != null && i < modes.length - 1) {
                throw new Exception(mem.getName() + " is not a folder");
            } else {
                result = mem;
                break;
            }
        }
        return result;
    }

    /**
     * Calling this builds and starts everything if getInstance has not run yet.
     */
    public static boolean isLicenseValid() {
        return getInstance().getZalmerioManagment().isLicenseValid();
    }

    /**
     * Maps each log id to the top module when it is a direct log child, or else to the first
     * top-level child module whose deep children contain it. HashSet order decides which comes
     * first. Deep child sets are built once per module per call. Logs with no match are not added
     * to logsToModules.
     */
    public void updateLogsTopParents(List logIds, String topModuleId, HashMap logsToModules, String applicationId, UserContext userContext) {
        if (logIds == null || topModuleId == null) {
            return;
        }
        Module topModule = null;
        try {
            topModule = getInstance().getModuleFromId(topModuleId);
        } catch (IOException e) {
            log.error("Failed to update logs top parents of top module " + topModuleId, e);
            return;
        }
        if (topModule == null) {
            return;
        }
        HashMap topChildren = getTopChildren(topModule, applicationId, userContext);
        HashSet modulesSet = (HashSet) topChildren.get("Module");
        HashSet logsSet = (HashSet) topChildren.get("Log");
        String id = null;
        HashMap moduleChilds = new HashMap();
        for (int i = 0; i < logIds.size(); i++) {
            String logId = (String) logIds.get(i);
            if (logsSet.contains(logId)) {
                logsToModules.put(logId, topModuleId);
                continue;
            }
            try {
                Iterator it = modulesSet.iterator();
                while (it.hasNext()) {
                    id = (String) it.next();
                    Set set = (Set) moduleChilds.get(id);
                    if (set == null) {
                        set = new HashSet();
                        Module module = getInstance().getModuleFromId(id);
                        if (module != null) {
                            module.addDeepChildsSet(null, set);
    	                    moduleChilds.put(id, set);
                        }
                    }
                    if (set.contains(logId)) {
                        logsToModules.put(logId, id);
                        break;
                    }
                }
            } catch (Exception e) {
                log.error("Failed to update log top parents of log " + logId + ", module " + id, e);
            }
        }
    }

    /**
     * Without an application, splits the top module's direct members into "Module" and "Log" sets.
     * With one, keeps tagged modules under the top that the context can see. A tagged module that
     * is the top or contains it adds all of the top's direct members. Tagged logs under the top
     * that the context can see are added too.
     */
    protected static HashMap getTopChildren(Module topModule, String applicationId, UserContext userContext) {
        HashMap topChildren = new HashMap();
        HashSet modulesSet = new HashSet();
        HashSet logsSet = new HashSet();
        topChildren.put("Module", modulesSet);
        topChildren.put("Log", logsSet);
        List moduleMembers = topModule.getModuleMembers(userContext);
        if (applicationId != null && applicationId.length() != 0) {
            MetaDataManager metaDataMgr = getInstance().getMetaDataMgr();
            String[] modules = metaDataMgr.getXplgObjectIdsByMetaDataAndType(applicationId, "Module");
            modules = ModuleMembersUtil.updateModules(modules, true);
            Module module = null;
            for (int i = 0; modules != null && i < modules.length; i++) {
                try {
                    if (topModule.isDescendant(modules[i])) {
                        if (userContext == null || userContext.isModuleMemberVisible(modules[i])) {
                            modulesSet.add(modules[i]);
                        }
                    } else {
                        module = getInstance().getModuleFromId(modules[i]);
                        if (module.getId().equals(topModule.getId()) || module.isDescendant(topModule.getId())) {
                            ModuleMember moduleMember = null;
                            for (int j = 0; j < moduleMembers.size(); j++) {
                                moduleMember = (ModuleMember) moduleMembers.get(j);
                                if (moduleMember.getType().equals("Module")) {
                                    modulesSet.add(moduleMember.getId());
                                } else if (moduleMember.getType().equals("Log")) {
                                    logsSet.add(moduleMember.getId());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("Failed to check if " + modules[i] + " is descendant of " + topModule.getId(), e);
                }
            }
            String[] logs = metaDataMgr.getXplgObjectIdsByMetaDataAndType(applicationId, "Log");
            logs = ModuleMembersUtil.updateLogs(modules, logs, true);
            for (int i = 0; logs != null && i < logs.length; i++) {
                try {
                    if (topModule.isDescendant(logs[i]) && (userContext == null || userContext.isModuleMemberVisible(logs[i]))) {
                        logsSet.add(logs[i]);
                    }
                } catch (Exception e) {
                    log.error("Failed to check if " + logs[i] + " is descendant of " + topModule.getId(), e);
                }
            }
        } else {
            ModuleMember moduleMember = null;
            for (int i = 0; i < moduleMembers.size(); i++) {
                moduleMember = (ModuleMember) moduleMembers.get(i);
                if (moduleMember.getType().equals("Module")) {
                    modulesSet.add(moduleMember.getId());
                } else if (moduleMember.getType().equals("Log")) {
                    logsSet.add(moduleMember.getId());
                }
            }
        }
        return topChildren;
    }

    /**
     * Builds the first log's ancestor chain, reverses it to run root first, and indexes it. Each
     * later log climbs until it meets an indexed ancestor; meeting index 0 returns "rootModule",
     * and otherwise the chain is cut after that index. Example: first log under root/A/B and the
     * next under root/A/C give "A". An empty list gives "rootModule".
     */
    public String getCommonParentModule(List logIds) {
        String commonParentModule = null;
        if (logIds == null || logIds.size() == 0) {
            commonParentModule = "rootModule";
        } else {
            List<String> modulesPath = new ArrayList<>();
            HashMap<String, Integer> moduleIdToIndex = new HashMap<>();
            String logId = null;
            Module parentModule = null;
            Integer indexInteger = null;
            int index = 0;
            for (int i = 0; i < logIds.size(); i++) {
                logId = (String) logIds.get(i);
                try {
                    String currentMemberId = logId;
                    while ((parentModule = getParentModule(currentMemberId)) != null) {
                        String parentModuleId = parentModule.getId();
                        currentMemberId = parentModuleId;
                        if (i == 0) {
                            modulesPath.add(parentModuleId);
                        } else {
                            indexInteger = (Integer) moduleIdToIndex.get(parentModuleId);
                            if (indexInteger != null) {
                                index = indexInteger;
                                if (index == 0) {
                                    return "rootModule";
                                }
                                if (index >= 0 && index < modulesPath.size() - 1) {
                                    String moduleId = null;
                                    for (int j = modulesPath.size() - 1; j > index; j--) {
                                        moduleId = (String) modulesPath.get(j);
                                        modulesPath.remove(j);
                                        moduleIdToIndex.remove(moduleId);
                                    }
                                }
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    continue;
                }
                if (i == 0) {
                    Collections.reverse(modulesPath);
                    for (int j = 0; j < modulesPath.size(); j++) {
                        moduleIdToIndex.put(modulesPath.get(j), j);
                    }
                }
            }
            if (modulesPath.size() > 0) {
                commonParentModule = (String) modulesPath.get(modulesPath.size() - 1);
            }
        }
        return commonParentModule;
    }

    /**
     * Unmapped types come back unchanged, so callers always get a non-null name for a non-null
     * type.
     */
    public String getLogTypeToName(String logType) {
        return logTypeToNameMap.getProperty(logType, logType);
    }

    public boolean isModuleMembersPermissionsUsed() {
        return moduleMemberMgr.isPermissionsUsed();
    }

    /**
     * Permission checks apply when the member manager uses permissions or the context has a
     * non-empty include set.
     */
    public boolean isModuleMembersPermissionsUsed(UserContext userContext) {
        return moduleMemberMgr.isPermissionsUsed() || (userContext != null && !userContext.isEmptyIncludeSet());
    }

    public static void main(String[] args) {

        SiteManagment.getInstance();
    }


    /**
     * Re-checks technician mode with reset only when itmCode differs, ignoring case, from the last
     * value seen here, which is stored first.
     */
    public void checkForChanged() {
        String propertiesCode = Configuration.getInstance().getPropertiesManager().getProperty("itmCode", "");
        if (!propertiesCode.equalsIgnoreCase(technicianModeCodeFromProperties)) {
            technicianModeCodeFromProperties = propertiesCode;
            checkIfInTechnicianModeAndSet(true);
        }
    }

    public static boolean isTechnicianMode() {
        return isTechnicianMode;
    }

    public boolean isUiInCluster() {
        return isUiInCluster;
    }
}
