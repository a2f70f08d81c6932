/*
 * Holds the driver's settings as one eagerly created shared instance that combines built-in
 * defaults with values read from two classpath property files. Lookups check the loaded file
 * values first and fall back to the defaults, so a file entry overrides a default of the same key.
 * Failing to read the files is not fatal: the instance still serves the defaults. No setter
 * exists, so the settings are fixed once the class is initialised.
 */
package com.zalmerio.cloud.appengine.conf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DriverConfiguration {

    //log4j
    private static Logger logger = Logger.getLogger(DriverConfiguration.class);

    // Constants
    private static final String DRIVER_PROPERTIES = "/appengine/" +
            "driver.properties";
    /**
     * Read after the App Engine file, so on a duplicate key this file's value wins.
     */
    private static final String COMMON_DRIVER_PROPERTIES = "/common/driver.properties";
    public static final String PROP_LOG_DOWNLOAD_WAIT_TIME =
            "log.download.sleep.ms";
    /**
     * 600000 ms is 600 seconds, that is ten minutes.
     */
    public static final String DEFAULT_LOG_DOWNLOAD_WAIT_TIME =
            "600000";
    public static final String PROP_LOG_DOWNLOAD_BUFFER_SIZE =
            "log.download.bufferSize";
    /**
     * 1048576 is 1024 × 1024.
     */
    public static final String DEFAULT_LOG_DOWNLOAD_BUFFER_SIZE =
            "1048576";
    public static final String PROP_COMMON_CONNECT_HTTP_CLIENT_WRAP_CLIENT =
            "connect.httpClient.wrapClient";
    public static final String DEFAULT_COMMON_CONNECT_HTTP_CLIENT_WRAP_CLIENT =
            "true";
    public static final String PROP_COMMON_JAVA_SECURITY_USE_FILE = "java.security.useFile";
    public static final String DEFAULT_COMMON_JAVA_SECURITY_USE_FILE = "true";
    public static final String PROP_COMMON_JAVA_SECURITY_PROPERTY_NAME = "java.security.propertyName";
    public static final String DEFAULT_COMMON_JAVA_SECURITY_PROPERTY_NAME = "-Djava.security.properties";
    public static final String PROP_COMMON_JAVA_SECURITY_ADD_PATH = "java.security.addPath";
    public static final String DEFAULT_COMMON_JAVA_SECURITY_ADD_PATH = "false";
    public static final String PROP_COMMON_JAVA_SECURITY_FILE_NAME = "java.security.fileName";
    public static final String DEFAULT_COMMON_JAVA_SECURITY_FILE_NAME = "java.security"; 
    public static final String PROP_URL_CLIENT_LOGIN = "url.clientLogin";
    public static final String DEFAULT_URL_CLIENT_LOGIN = "https://www.google.com/accounts/ClientLogin";
    public static final String PROP_URL_APP_ENGINE = "url.appEngine";
    public static final String DEFAULT_URL_APP_ENGINE = "https://appengine.google.com";
    /** Class path of the AppCfg tool; no default: the appengine-tools-api.jar under the root directory. **/
    public static final String PROP_LOG_DOWNLOAD_TOOLS_CLASSPATH = "log.download.toolsClasspath";


    // Members
    private static DriverConfiguration driverConf = new DriverConfiguration();
    /**
     * Fallback table filled in the constructor; consulted only when the loaded file values lack a
     * key.
     */
    private Properties defaultProperties;
    /**
     * Never null after construction: it is either the merged file contents or an empty table.
     */
    private Properties driverProperties;

    /**
     * Only this class can create an instance of itself.
     */
    private DriverConfiguration() {

        // The defaults are filled before the files are read, so they are available even if loading
        // fails.
        this.defaultProperties = new Properties();

        // Insert here the initial values for the properties.
        this.defaultProperties.setProperty(PROP_LOG_DOWNLOAD_WAIT_TIME, DEFAULT_LOG_DOWNLOAD_WAIT_TIME);
        this.defaultProperties.setProperty(PROP_LOG_DOWNLOAD_BUFFER_SIZE, DEFAULT_LOG_DOWNLOAD_BUFFER_SIZE);
        this.defaultProperties.setProperty(PROP_COMMON_CONNECT_HTTP_CLIENT_WRAP_CLIENT, DEFAULT_COMMON_CONNECT_HTTP_CLIENT_WRAP_CLIENT);
        this.defaultProperties.setProperty(PROP_COMMON_JAVA_SECURITY_USE_FILE, DEFAULT_COMMON_JAVA_SECURITY_USE_FILE);
        this.defaultProperties.setProperty(PROP_COMMON_JAVA_SECURITY_PROPERTY_NAME, DEFAULT_COMMON_JAVA_SECURITY_PROPERTY_NAME);
        this.defaultProperties.setProperty(PROP_COMMON_JAVA_SECURITY_ADD_PATH, DEFAULT_COMMON_JAVA_SECURITY_ADD_PATH);
        this.defaultProperties.setProperty(PROP_COMMON_JAVA_SECURITY_FILE_NAME, DEFAULT_COMMON_JAVA_SECURITY_FILE_NAME);
        this.defaultProperties.setProperty(PROP_URL_CLIENT_LOGIN, DEFAULT_URL_CLIENT_LOGIN);
        this.defaultProperties.setProperty(PROP_URL_APP_ENGINE, DEFAULT_URL_APP_ENGINE);

        // If we could not load the Driver properties
        // it is not a fatal error.
        try {
            // Runs while the static singleton is created during class initialisation; an
            // IOException here is caught, so the instance is still created.
            this.driverProperties = loadProperties();
        } catch (IOException e) {
            logger.warn("Failed to load the driver properties file.");
            // An empty table makes every lookup fall through to the defaults.
            this.driverProperties = new Properties();
        }
    }

    /**
     * Get the instance of this class.
     * @return a DriverConfiguration instance.
     */
    public static DriverConfiguration getInstance() {

        return driverConf;
    }

    /**
     * Get a String property.
     * @param key - the property key.
     * @return the String property.
     */
    public String getProperty(String key) {

        // Checks the file values first; null here means the key was in neither file.
        String value = (String) this.driverProperties.get(key);
        if (value == null) {
            value = (String) this.defaultProperties.get(key);
        }
        // Returns null when the key is in neither table, for example the tools classpath key,
        // which has no default.
        return value;
    }

    /**
     * Get a long property.
     * @param key - the property key.
     * @return the long property.
     */
    public long getLongProperty(String key) {

        String value = (String) this.driverProperties.get(key);
        if (value == null) {
            value = (String) this.defaultProperties.get(key);
        }
        // Throws NumberFormatException if the value is null or not numeric; with the defaults, the
        // wait time key parses to 600000.
        return Long.parseLong(value);
    }

    /**
     * Get an int property.
     * @param key - the property key.
     * @return the int property.
     */
    public int getIntProperty(String key) {

        String value = (String) this.driverProperties.get(key);
        if (value == null) {
            value = (String) this.defaultProperties.get(key);
        }
        // Values beyond int range or with a fractional part throw NumberFormatException; the
        // buffer size default parses to 1048576.
        return Integer.parseInt(value);
    }

    /**
     * Read the properties from the given
     * driver.properties file.
     *
     * @return the properties.
     * @throws IOException
     */
    private Properties loadProperties() throws IOException {

        InputStream in = null;
        Properties props = new Properties();

        try {
            in = this.getClass().getResourceAsStream(DRIVER_PROPERTIES);
            // A missing resource only logs a warning; the method continues with the next file.
            if (in == null) {
                logger.warn("Failed to load the driver properties file. Default values will be used instead were applicable.");
            } else {
                props.load(in);
            }
        } finally {
            // Closing in finally releases the stream even when load throws.
            if (in != null) {
                in.close();
            }
        }
        // Reuses the same stream variable and loads into the same table, so keys from both files
        // are merged.
        try {
            in = this.getClass().getResourceAsStream(COMMON_DRIVER_PROPERTIES);
            if (in == null) {
                logger.warn("Failed to load the common driver properties file. Default values will be used instead were applicable.");
            } else {
                props.load(in);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }

        // An IOException from either load propagates instead, and the constructor then discards
        // values already read from the first file.
        return props;
    }
}
