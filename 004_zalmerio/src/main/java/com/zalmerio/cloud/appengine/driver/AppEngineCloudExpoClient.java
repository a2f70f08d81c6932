package com.zalmerio.cloud.appengine.driver;

import com.zalmerio.cloud.appengine.conf.DriverConfiguration;
import com.zalmerio.cloud.appengine.connection.AppEngineConnect;
import com.zalmerio.cloud.appengine.logs.AppEngineLogAdapter;
import com.zalmerio.cloud.appengine.parser.AppEngineParser;
import com.zalmerio.cloud.common.CloudApplication;
import com.zalmerio.cloud.common.CloudApplicationVersion;
import com.zalmerio.cloud.common.CloudException;
import com.zalmerio.cloud.common.CloudExpoClient;
import com.zalmerio.cloud.common.CloudInstance;
import com.zalmerio.cloud.common.CloudLogAdapter;
import com.zalmerio.cloud.common.CloudLogDetails;
import com.zalmerio.cloud.common.CloudLogLineFormatter;
import com.zalmerio.cloud.common.CloudMetric;
import com.zalmerio.cloud.common.CloudMetrics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

/**
 * App Engine client. An instance allows a single successful connect(), and after close() it cannot
 * be reused. Internal and log ids join their parts with "_xplSep_".
 */
public class AppEngineCloudExpoClient implements CloudExpoClient {

    //-------------------- Constants ---------------------------
    /**
     * The default date if no time is given.
     */
    private static final String DEFAULT_NO_TIME = "-1";

    /**
     * The appLog file name.
     */
    private static final String APP_LOG_NAME = "appLog.txt";

    /**
     * The requestsLog file name.
     */
    private static final String REQUESTS_LOG_NAME = "requestsLog.txt";

    /**
     * Used for maintenance. Specifies the latest modification date of files
     * to delete.
     */
    public static final String MAINT_OLDER_THAN_TIME = "olderThanTime";

    //Logger
    private static Logger logger =
        Logger.getLogger(AppEngineCloudExpoClient.class);
    
    // Client connection fields
    public static final String CONNECT_PROPERTY_EMAIL = "email";
    public static final String CONNECT_PROPERTY_PASSWORD = "password";
    public static final String CONNECT_PROPERTY_NAME = "connectName";
    public static final String CONNECT_PROPERTY_TMP_DIRECTORY = "tmpDirectory";
    public static final String CONNECT_PROPERTY_ROOT_DIRECTORY = "rootDirectory";

    // Log fields
    public static final String LOG_PROPERTY_START_TIME = "startTime";
    public static final String LOG_PROPERTY_END_TIME = "endTime";
    private static final String DEFAULT_CONNECT_NAME = "appDriver";

    // Cookie constants
    public static final String COOKIE_HEADER = "Cookie";
    public static final String COOKIE_NAME = "SACSID=";

    // Google constants
    public  static final String APP_ENGINE_PATH = DriverConfiguration.getInstance().getProperty(DriverConfiguration.PROP_URL_APP_ENGINE);
    private static final String APP_ENGINE_DEPLOYMENT_PATH = APP_ENGINE_PATH + "/deployment?&app_id=s~";
    private static final String APP_ENGINE_METRICS = APP_ENGINE_PATH + "/dashboard/quotadetails?&app_id=s~";
    /**
     * maintenance() deletes only directories whose names start with this prefix.
     */
    private static final String TMP_FOLDER_PREFIX = "zalmerio_appEngTmp";
    private static final String ZALMERIO_GAE_DRIVER = "Zalmerio GAE Driver";

    //-------------------- Members --------------------------
    private String email;
    private String password;
    private String connectName;
    private String tmpDirectory;
    private String rootDirectory;
    private String authCookie;
    private String appEngTmpLocation;
    private AppEngineConnect appEngineConnect;
    private boolean isConnected;
    private boolean wasClosed;
    private CloudApplication [] cloudApplications;
    private DefaultHttpClient client;
    private List<CloudLogAdapter> logAdapters = new Vector<CloudLogAdapter>();
    private CloudLogLineFormatter formatter;

    /**
     * Serializes the methods that place a per-request client in the shared client field.
     */
    private final Object clientLock = new Object();

    //-------------------- Metohds -------------------------
    /**
     * Create a new AppEngineCloudExpoClient instance.
     */
    public AppEngineCloudExpoClient() {
        this(null);
    }

    /**
     * Create a new AppEngineCloudExpoClient instance.
     * @param formatter CloudLogLineFormatter instance.
     */
    public AppEngineCloudExpoClient(CloudLogLineFormatter formatter) {
        this.appEngineConnect = new AppEngineConnect();
        this.isConnected = false;
        this.client = null;
        this.wasClosed = false;
        this.formatter = formatter;
    }

    /**
     * Check if the client is connected.
     * @return true if connected.
     */
    public boolean isConnected() {

        return this.isConnected;
    }

    /**
     * Connect to the Cloud service.
     * @param prop - the connection properties.
     * @throws CloudException if a connection could not be made.
     */
    public synchronized void connect(Properties prop) throws CloudException {

        if (this.wasClosed) {
            throw new CloudException("Connection was closed, please use another instance.");
        }

        if (this.isConnected) {
            throw new CloudException("Connection was already established for this client.");
        }

        this.email = prop.getProperty(CONNECT_PROPERTY_EMAIL);
        this.password = prop.getProperty(CONNECT_PROPERTY_PASSWORD);
        this.connectName = prop.getProperty(CONNECT_PROPERTY_NAME);
        this.tmpDirectory = prop.getProperty(CONNECT_PROPERTY_TMP_DIRECTORY);
        this.rootDirectory = prop.getProperty(CONNECT_PROPERTY_ROOT_DIRECTORY);

        // email, password and tmpDirectory are required. connectName defaults to "appDriver" and
        // is sent as the ClientLogin source. rootDirectory defaults to the canonical working
        // directory.
        if ((this.email != null) && (this.password != null) && (this.tmpDirectory != null)) {

            if (this.connectName == null) {
                this.connectName = DEFAULT_CONNECT_NAME;
            }

            if (this.rootDirectory == null) {
                File currDir = new File(".");
                try {
                    this.rootDirectory = currDir.getCanonicalPath();
                } catch (IOException e) {
                    throw new CloudException("Failed to get the root diretory.", e);
                }
            }

            // The random UUID makes the folder unique per connection, so mkdirs fails only if the
            // folder cannot be created. maintenance() compares against this name to keep the live
            // folder.
            this.appEngTmpLocation = this.tmpDirectory + File.separator +
                TMP_FOLDER_PREFIX + UUID.randomUUID();

            File warFolder = new File(this.appEngTmpLocation);
            if (warFolder.mkdirs() == false) {
                throw new CloudException("Failed to create a folder in the given tmp directory.");
            }

            // The folder exists before the login is attempted. If the login fails, the folder
            // stays until close() removes it, because appEngTmpLocation is already set.
            this.authCookie = this.appEngineConnect.clientLogin(this.email, this.password, this.connectName, null);
            if (this.authCookie == null) {
                throw new CloudException("Failed to connect to Google App Engine. " +
                    "Relevant cookie was not found.");
            }

            // Set last, so any failure above leaves the client unconnected.
            this.isConnected = true;
        } else {
            logger.error("Either email, password or tmp directory is null.");
            throw new CloudException("email, password and tmp directory cannot be null.");
        }
    }

    /**
     *
     * @param applicationId - the id of the Application.
     * @return the latest CloudApplicationMetrics instance.
     * @throws CloudException
     */
    public CloudMetrics getApplicationMetrics(java.lang.String applicationId) throws CloudException {

        if (!this.isConnected) {
            throw new CloudException("The client is not connected, please use a " +
                "different instance or try to connect.");
        }

        CloudMetrics applicationMetrics;
        String metricsURL = APP_ENGINE_METRICS + applicationId;

        InputStream in = null;
        // Requests are serialized on clientLock because the client field is shared. close() does
        // not take this lock and shuts down whatever client the field holds, which can end a
        // request in progress.
        synchronized (this.clientLock) {
            this.client = new DefaultHttpClient();

            try {
                in = connectToURL(metricsURL, this.client);
                applicationMetrics = new CloudMetrics();
                applicationMetrics.setMeasurements(AppEngineParser.parseApplicationMetrics(in));
            } catch (Exception e) {
                throw new CloudException ("Error while trying to get applicatin metrics." ,e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {}
                }
                this.client.getConnectionManager().shutdown();
                this.client = null;
            }
        }

        return applicationMetrics;
    }

    public CloudApplication [] getCloudApplications() throws CloudException {
        return getCloudApplications(true);
    }
    /**
     * Get a list of the Cloud applications running under the configured
     * account.
     *
     * @param includeEmpty If true include all apps in applications list. 
     * Otherwise exclude apps without any logs.
     * 
     * @return an array with the Cloud applications.
     * @throws CloudException
     */
    public CloudApplication [] getCloudApplications(
            boolean includeEmpty) throws CloudException {

        if (!this.isConnected) {
            throw new CloudException("The client is not connected, please use a " +
                "different instance or try to connect.");
        }

        // Only the unfiltered list is cached. A filtered request is fetched every time and never
        // stored. Callers receive the cached array itself, not a copy.
        if (includeEmpty && (this.cloudApplications != null)) {
            return this.cloudApplications;
        }

        List <CloudApplication> appList = null;
        CloudApplication application = null;

        InputStream in = null;
        synchronized (this.clientLock) {
            this.client = new DefaultHttpClient();
            try {
                in = connectToURL(APP_ENGINE_PATH, this.client);
                appList = AppEngineParser.parseApps(in, this.authCookie,
                        includeEmpty);
                if (appList == null) {
                    // Returning from inside try still runs the finally block, so the client is
                    // shut down.
                    return null;
                }
            } catch (Exception e) {
                throw new CloudException("getCloudApplications - An error occurred.", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {}
                }
                this.client.getConnectionManager().shutdown();
                this.client = null;
            }

            // Get the application versions.
            for (int i = 0; i < appList.size(); i++) {
                application = appList.get(i);

                this.client = new DefaultHttpClient();
                try {
                    in = connectToURL(APP_ENGINE_DEPLOYMENT_PATH + application.getId(),
                            this.client);

                    List <CloudApplicationVersion> versionList =
                            AppEngineParser.parseVersions(in, (application.getVersion()));

                    if ((versionList != null) && (versionList.size() > 0)) {
                        application.setVersions(versionList);

                        // When the parser reported no current version, the last entry of the list
                        // is marked current.
                        if (application.getVersion() == null) {
                            CloudApplicationVersion lastVersion =
                                    versionList.get(versionList.size() - 1);
                            lastVersion.setCurrent(true); 
                            application.setVersion(lastVersion.getId());
                        }
                    }
                } catch (Exception e) {
                    throw new CloudException("getCloudApplicationsVersions - An error occurred.", e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {}
                    }
                    this.client.getConnectionManager().shutdown();
                    this.client = null;
                }
            }

            CloudApplication [] result = appList.toArray(new CloudApplication [0]);
            if (includeEmpty) {
                this.cloudApplications = result;
            }

            return result;
        }
    }

    /**
     * This is not supported.
     */
    public CloudInstance[] getCloudInstances() throws CloudException {
        throw new UnsupportedOperationException();
    }

    /**
     * This is not supported.
     */
    public CloudInstance getCloudInstance(CloudInstance instance) throws CloudException {
        throw new UnsupportedOperationException();
    }

    /**
     * Get information regarding the client.
     * @return the following properties:
     *          "accountName" holds the configured account(email name).
     *          "DriverName" holds the AppDriver name.
     *          "DriverVersion" holds the AppDriver version.
     * @throws CloudException
     */
    public Properties getInfo() throws CloudException {

        if (!this.isConnected) {
            throw new CloudException("The client is not connected, please use a " +
                "different instance or try to connect.");
        }

        Properties props = new Properties();
        props.setProperty("accountName", this.email);
        props.setProperty("DriverName", ZALMERIO_GAE_DRIVER);
        props.setProperty("DriverVersion", "1.0");

        return props;
    }

    /**
     * Close the physical connection.
     */
    public synchronized void close() {

        // The flags are cleared first so checks made while cleanup runs see the client as
        // disconnected. Each cleanup step has its own try, so one failure does not skip the rest.
        this.isConnected = false;
        this.wasClosed = true;

        this.password = null;
        this.email = null;
        this.authCookie = null;

        if (this.appEngineConnect != null) {
            try {
                this.appEngineConnect.close();
            } catch (Throwable t) {}
        }

        try {
            if (this.appEngTmpLocation != null) {
                File appEnginTmpFolder = new File(this.appEngTmpLocation);

                if (appEnginTmpFolder.exists()) {
                    deleteDirectory(appEnginTmpFolder);
                }

                this.appEngTmpLocation = null;
            }
        } catch (Throwable t) {}

        if (this.client != null) {
            try {
                this.client.getConnectionManager().shutdown();
            } catch (Throwable t) {}
        }

        try {
            for (CloudLogAdapter cloudLogAdapter : this.logAdapters) {
                cloudLogAdapter.close();
            }
        } catch (Throwable t) {}

        // An adapter added after this clear is not closed here. getLogAdapter() checks for that
        // case itself.
        this.logAdapters.clear();
    }

    /**
     * Get a list of the CloudLogDetails for the given application name
     * Get all logs if applicationName is null
     */
    public CloudLogDetails [] getLogList(
            java.lang.String applicationInternalId) throws CloudException {

        if (!this.isConnected) {
            throw new CloudException("The client is not connected, please use a " +
                "different instance or try to connect.");
        }

        List <CloudLogDetails> logs = new ArrayList<CloudLogDetails>();
        CloudApplication application;

        // A null id covers every application, using the cached unfiltered list. Each application
        // gives two entries: the requests log and the app log.
        if (applicationInternalId == null) {
            CloudApplication [] apps = getCloudApplications();
            if (apps != null) {
                for (int i = 0; i < apps.length; i++) {
                    addLogDetails(apps[i].getId(), apps[i].getVersion(), logs);
                }
            }
        } else {
            application = parseInternalId(applicationInternalId);
            // An internal id without "_xplSep_" carries no version, and such an application yields
            // an empty array.
            if (application.getVersion() == null) {
                //empty apps list, return empty cloud log details. 
                return new CloudLogDetails[0];
            }
            addLogDetails(application.getId(), application.getVersion(), logs);
        }

        return logs.toArray(new CloudLogDetails [0]);
    }

    private CloudApplication parseInternalId(String applicationInternalId) {
        // Parts beyond the second are ignored. For example, "myapp_xplSep_3" gives id "myapp" and
        // version "3".
        String [] vals = applicationInternalId.split("_xplSep_");

        CloudApplication app = null;
        if (vals.length == 1) {
            app = new CloudApplication(vals[0], null, null, applicationInternalId);
        } else {
            app = new CloudApplication(vals[0], null, vals[1], applicationInternalId);
        }

        return app;
    }

    private void addLogDetails(String appId, String appVersion, List<CloudLogDetails> logs) {
        CloudLogDetails requestsLog = new CloudLogDetails(createLogId("_requests", appId, appVersion), REQUESTS_LOG_NAME, appId, appVersion);
        CloudLogDetails applicationLog = new CloudLogDetails(createLogId("_appLog", appId, appVersion), APP_LOG_NAME, appId, appVersion);

        logs.add(requestsLog);
        logs.add(applicationLog);

    }

    /**
     * This method may be used to add additional maintenance tasks to the
     * driver.
     *
     *  Unused downloaded files will be removed.
     *
     * @param properties Maybe used with the maintenance method.
     *                    Should be set with the maintenance key to execute
     *                    the required maintenance operation. One property
     *                    is supported: "olderThanTime".
     * @throws CloudException in case of an error.
     */
    public void maintenance(Properties properties) throws CloudException {

        if (!this.isConnected) {
            throw new CloudException("The client is not connected, please use a " +
                "different instance or try to connect.");
        }

        File tmpDirectoryFolder = new File(this.tmpDirectory);
        String[] children;
        File currFile;
        long olderThanTime = -1;

        if (tmpDirectoryFolder.exists() == false) {
            return;
        }

        // Without properties, or without "olderThanTime", the value is -1. Every other prefixed
        // folder is then removed regardless of age.
        if (properties != null) {
            olderThanTime = Long.parseLong(properties.getProperty(MAINT_OLDER_THAN_TIME,
                    DEFAULT_NO_TIME));
        }

        children = tmpDirectoryFolder.list();

        for (int i = 0; i < children.length; i++) {

            currFile = new File(tmpDirectoryFolder, children[i]);

            // Only directories carrying the prefix are touched, and this connection's own folder
            // is always kept.
            if ((currFile.isDirectory()) && (currFile.getName().startsWith(TMP_FOLDER_PREFIX))
                    && !currFile.getName().equals(new File(this.appEngTmpLocation).getName())) {
                // Times are milliseconds since the epoch, as returned by File.lastModified(). A
                // folder modified exactly at olderThanTime is kept.
                if ((currFile.lastModified() < olderThanTime) || (olderThanTime == -1)) {
                    deleteDirectory(currFile);
                }
            }
        }
    }

    /**
     * Get or download a CloudLogAdapter instance for the given parameters.
     * The adapter could either be a physical adapter or a download time adapter.
     * A download time adapter starts downloading the logs and finishes.
     *
     * With this version the caller is responsible for calling close() on the CloudLogAdapter instance.
     *
     * @param logId - the id of the Cloud log to download.
     * @param adapterInformation - "endTime", the end time for downloading the cloud log.
     *                             "startTime", the start time to download.
     * @return the CloudLogAdapter instance.
     * @throws CloudException in case of some error.
     */
    public CloudLogAdapter getLogAdapter(
            String logId,
            Properties adapterInformation)
            throws CloudException {

        if (!this.isConnected) {
            throw new CloudException("The client is not connected, please use a " +
                "different instance or try to connect.");
        }

        String logName = null;
        
        // Any id that does not end in "_requests" is treated as the application log.
        if (logId.endsWith("_requests")) {
            logName = REQUESTS_LOG_NAME;
        } else {
            logName = APP_LOG_NAME;
        }

        CloudApplication application = null;
        application = parseLogId(logId);

        // A missing startTime or endTime becomes -1, meaning no bound. A non-numeric value throws
        // NumberFormatException.
        long startTime =
                Long.parseLong(adapterInformation.getProperty(LOG_PROPERTY_START_TIME,
                    DEFAULT_NO_TIME));

        long endTime =
                Long.parseLong(adapterInformation.getProperty(LOG_PROPERTY_END_TIME,
                    DEFAULT_NO_TIME));

        CloudLogDetails details = new CloudLogDetails(logId, logName, application.getId(), application.getVersion());

        // The adapter receives the account credentials and this connection's temp folder.
        CloudLogAdapter adapter = new AppEngineLogAdapter(details, this.appEngTmpLocation, this.rootDirectory, startTime, endTime,
                this.email, this.password, this.formatter);

        // Add the log adapter to the list.
        this.logAdapters.add(adapter);

        // close() may have run after the check at the top of this method, and its clear() of
        // logAdapters would then miss this adapter. So the adapter is closed here and the call
        // fails.
        if (this.isConnected == false) {

            adapter.close();

            throw new CloudException("The client is not connected, please use a " +
                "different instance or try to connect.");
        }

        return adapter;
    }

    //-------------------- Helpers -------------------------
    /**
     * Connect to the given url.
     * @param url - the url to connect to.
     * @param client - the HTTP client used for the request.
     * @return the stream of the url's content.
     * @throws CloudException in case of a network error or HTTP Client error.
     */
    private InputStream connectToURL(String url, DefaultHttpClient client) throws CloudException {

        try {
            HttpGet get = new HttpGet(url);
            // The session cookie is sent by hand as "SACSID=<value>", not through the client's
            // cookie store.
            get.setHeader(COOKIE_HEADER, COOKIE_NAME + this.authCookie);
            // Any status code is accepted here. The caller parses whatever body comes back, then
            // closes the stream and shuts the client down.
            HttpResponse response = client.execute(get);

            InputStream in = response.getEntity().getContent();
            return in;
        } catch (Exception e) {
            throw new CloudException("Failed to connect to the requested url.", e);
        }
    }

    // Deletes all files and subdirectories under dir.
    // Returns true if all deletions were successful.
    // If a deletion fails, the method stops attempting to delete and returns false.
    private boolean deleteDirectory(File dir) {

        // Children are removed before their parent because File.delete() fails on a non-empty
        // directory. A plain file skips the loop and is deleted directly.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            boolean success;
            int numOfChildren = children.length;

            for (int i = 0; i < numOfChildren; i++) {
                success = deleteDirectory(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    private CloudApplication parseLogId(String logId) {
        // The id must contain at least one "_xplSep_". For example,
        // "myapp_xplSep_3_xplSep__requests" splits into "myapp", "3" and "_requests".
        String [] vals = logId.split("_xplSep_");

        CloudApplication app = new CloudApplication(vals[0], null, vals[1], null);
        
        return app;
    }

    private String createLogId(String logSuffix, String appId, String appVersion) {
        // The suffix starts with an underscore, so the id has two in a row, e.g.
        // "myapp_xplSep_3_xplSep__requests". A null version becomes the text "null".
        return appId + "_xplSep_" + appVersion +
                "_xplSep_" + logSuffix;
    }

    public List<CloudMetric> getEnvironmentMetricTypes() throws CloudException {

        throw new UnsupportedOperationException();
    }

    public CloudMetrics getEnvironmentMetrics(List<CloudMetric> metricTypes, Date startTime, Date endTime, int period) throws CloudException {

        throw new UnsupportedOperationException();
    }

    public List<CloudMetric> getInstanceMetricTypes(CloudInstance instance) throws CloudException {

        throw new UnsupportedOperationException();
    }

    public CloudMetrics getInstanceMetrics(CloudInstance instance, List<CloudMetric> metricTypes, Date startTime, Date endTime, int period) throws CloudException {

        throw new UnsupportedOperationException();
    }

    /**
     * This is not supported.
     */
    public String buildEnvInfo(String configuration) throws CloudException {

        throw new UnsupportedOperationException();
    }

    public CloudLogLineFormatter getFormatter() {
        return formatter;
    }
    public void setFormatter(CloudLogLineFormatter formatter) {
        this.formatter = formatter;
    }
}
