/*
 * Supplies the Amazon driver's settings and classpath resources through one shared instance.
 * Lookups check values read from the amazon and common properties files first, then fall back to
 * the built-in defaults registered in the constructor. The same instance also reads a JSON sample
 * and two script files from the classpath, joining the scripts into a CloudScriptInfo. The
 * properties are read once, when the class is first initialized, while the JSON and the scripts
 * are read again on every call.
 */
package com.zalmerio.cloud.amazon.conf;

import com.zalmerio.cloud.common.utils.CloudScriptInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DriverConfiguration
{
    private static Logger logger = Logger.getLogger(DriverConfiguration.class);

    // Driver configuration property names
    /**
     * Regions names and endpoints separator
     */
    public static final String PROP_REGIONS_SEPARATOR = "regions.separator";
    
    /**
     * Default separator between regions names and corresponding endpoints
     */
    public static final String DEFAULT_REGIONS_SEPARATOR = ",";
    
    /**
     * Regions names
     */
    public static final String PROP_REGIONS_NAMES = "regions.names";
    
    /**
     * Default value for the amazon regions names:
     * US East (Virginia)
     * US West (Oregon)
     * US West (N. California)
     * EU West (Ireland)
     * Asia Pacific (Singapore)
     * Asia Pacific (Tokyo)
     * South America (Sao Paulo)
     */
    public static final String DEFAULT_REGIONS_NAMES = "US East (Virginia),US West (Oregon),US West (N. California),"
            + "EU West (Ireland),Asia Pacific (Singapore),Asia Pacific (Tokyo),South America (Sao Paulo)";
    
    /**
     * AmazonEC2 service endpoint names
     */
    public static final String PROP_REGIONS_EC2 = "regions.ec2";
    
    /**
     * Default value for the AmazonEC2 service endpoint names
     */
    public static final String DEFAULT_REGIONS_EC2 = "ec2.us-east-1.amazonaws.com,ec2.us-west-2.amazonaws.com,"
            + "ec2.us-west-1.amazonaws.com,ec2.eu-west-1.amazonaws.com,ec2.ap-southeast-1.amazonaws.com,"
            + "ec2.ap-northeast-1.amazonaws.com,ec2.sa-east-1.amazonaws.com";
    
    /**
     * Amazon ElasticLoadBalancing service endpoint names
     */
    public static final String PROP_REGIONS_ELASTIC_LOAD_BALANCING = "regions.elasticloadbalancing";
    
    /**
     * Default value for the Amazon ElasticLoadBalancing service endpoint names
     */
    public static final String DEFAULT_REGIONS_ELASTIC_LOAD_BALANCING = "elasticloadbalancing.us-east-1.amazonaws.com,"
            + "elasticloadbalancing.us-west-2.amazonaws.com,elasticloadbalancing.us-west-1.amazonaws.com,"
            + "elasticloadbalancing.eu-west-1.amazonaws.com,elasticloadbalancing.ap-southeast-1.amazonaws.com,"
            + "elasticloadbalancing.ap-northeast-1.amazonaws.com,elasticloadbalancing.sa-east-1.amazonaws.com";
    
    /**
     * AmazonCloudWatch service endpoint names
     */
    public static final String PROP_REGIONS_MONITORING = "regions.monitoring";
    
    /**
     * Default value for the AmazonCloudWatch service endpoint names
     */
    public static final String DEFAULT_REGIONS_MONITORING = "monitoring.us-east-1.amazonaws.com,"
            + "monitoring.us-west-2.amazonaws.com,monitoring.us-west-1.amazonaws.com,"
            + "monitoring.eu-west-1.amazonaws.com,monitoring.ap-southeast-1.amazonaws.com,"
            + "monitoring.ap-northeast-1.amazonaws.com,monitoring.sa-east-1.amazonaws.com";
    
    /**
     * AWSElasticBeanstalk service endpoint names
     */
    public static final String PROP_REGIONS_ELASTIC_BEANSTALK = "regions.elasticbeanstalk";
    
    /**
     * Default value for the AWSElasticBeanstalk service endpoint names
     */
    public static final String DEFAULT_REGIONS_ELASTIC_BEANSTALK = "elasticbeanstalk.us-east-1.amazonaws.com";
    
    /**
     * Whether to set the javax.xml.stream.XMLInputFactory system property.
     * The default value for this property is <code>true</code>
     */
    public static final String PROP_XML_INPUT_FACTORY_SET_SYSTEM_PROPERTY = "javax.xml.stream.XMLInputFactory.setSystemProperty";
    
    /**
     * Default value for javax.xml.stream.XMLInputFactory.setSystemProperty
     */
    public static final String DEFAULT_XML_INPUT_FACTORY_SET_SYSTEM_PROPERTY = "true";
    
    /**
     * System property name for {@link javax.xml.stream.XMLInputFactory}. The default value for this property is:
     * javax.xml.stream.XMLInputFactory
     */
    public static final String PROP_XML_INPUT_FACTORY_SYSTEM_PROPERTY_NAME = "javax.xml.stream.XMLInputFactory.systemPropertyName";
    
    /**
     * Default value for javax.xml.stream.XMLInputFactory.systemPropertyName
     */
    public static final String DEFAULT_XML_INPUT_FACTORY_SYSTEM_PROPERTY_NAME = "javax.xml.stream.XMLInputFactory";
    
    /**
     * System property value for {@link javax.xml.stream.XMLInputFactory}. The default property value is:
     * <code>com.sun.xml.internal.stream.XMLInputFactoryImpl</code>
     */
    public static final String PROP_XML_INPUT_FACTORY_SYSTEM_PROPERTY_VALUE = "javax.xml.stream.XMLInputFactory.systemPropertyValue";
    
    /**
     * Default value for javax.xml.stream.XMLInputFactory.systemPropertyValue
     */
    public static final String DEFAULT_XML_INPUT_FACTORY_SYSTEM_PROPERTY_VALUE = "com.sun.xml.internal.stream.XMLInputFactoryImpl";
    
    /**
     * Option for wrapping the HTTP client connections.<br>
     * The default value for this is property <code>true</code>
     */
    public static final String PROP_COMMON_CONNECT_HTTP_CLIENT_WRAP_CLIENT = "connect.httpClient.wrapClient";
    
    /**
     * Default value for <code>connect.httpClient.wrapClient</code> property.
     */
    public static final String DEFAULT_COMMON_CONNECT_HTTP_CLIENT_WRAP_CLIENT = "true";
    
    /**
     * Socket factory provider for communication.<br>
     * The default property value is:
     * <code>org.apache.http.conn.ssl.SSLSocketFactory</code>.
     */
    public static final String PROP_COMMON_SSL_SOCKET_FACTORY_PROVIDER = "ssl.SocketFactory.provider";
    
    /**
     * Default value for the <code>ssl.SocketFactory.provider</code> property.<br>
     * Socket factory provider for communication.
     */
    public static final String DEFAULT_COMMON_SSL_SOCKET_FACTORY_PROVIDER = "org.apache.http.conn.ssl.SSLSocketFactory";
    
    /**
     * Endpoint of the AmazonEC2 service that connect probes, of the AmazonCloudFront and of the AmazonS3 service.
     * No default: the SDK's own endpoints are used.
     */
    public static final String PROP_CONNECT_EC2_ENDPOINT = "connect.ec2.endpoint";
    /**
     * Neither this key, the one below nor the EC2 connect endpoint above gets a built-in default
     * in the constructor, so getProperty returns null for them unless a loaded properties file
     * sets them.
     */
    public static final String PROP_CLOUDFRONT_ENDPOINT = "cloudfront.endpoint";
    public static final String PROP_S3_ENDPOINT = "s3.endpoint";
    
    /**
     * The leading slash makes Class.getResourceAsStream resolve each of these paths from the
     * classpath root rather than relative to this class's package.
     */
    private static final String DRIVER_PROPERTIES = "/amazon/driver.properties";
    private static final String COMMON_DRIVER_PROPERTIES = "/common/driver.properties";
    private static final String DRIVER_SCRIPT = "/amazon/driver.js";
    private static final String COMMON_DRIVER_SCRIPT = "/common/driver.js";
    
    private static final String DUMMY_JSON = "/amazon/dummy.json";
    
    /**
     * Built eagerly during class initialization, which the JVM runs once under its own lock, so
     * getInstance needs no synchronization and every caller shares this one instance and its
     * loaded properties.
     */
    private static DriverConfiguration driverConf = new DriverConfiguration();
    
    /**
     * Fallback table, filled only by the constructor and never changed afterwards.
     */
    private Properties defaultProperties = new Properties();
    
    /**
     * Values read from the properties files; after construction it is never null, at worst an
     * empty table.
     */
    private Properties driverProperties;
    
    private DriverConfiguration()
    {
        // The default lists use this same comma separator; the region names and the EC2, load
        // balancing and monitoring endpoint lists each hold seven entries in the same region
        // order, while the beanstalk list holds only one.
        defaultProperties.setProperty(PROP_REGIONS_SEPARATOR, DEFAULT_REGIONS_SEPARATOR);
        defaultProperties.setProperty(PROP_REGIONS_NAMES, DEFAULT_REGIONS_NAMES);
        defaultProperties.setProperty(PROP_REGIONS_EC2, DEFAULT_REGIONS_EC2);
        defaultProperties.setProperty(PROP_REGIONS_ELASTIC_LOAD_BALANCING, DEFAULT_REGIONS_ELASTIC_LOAD_BALANCING);
        defaultProperties.setProperty(PROP_REGIONS_MONITORING, DEFAULT_REGIONS_MONITORING);
        defaultProperties.setProperty(PROP_REGIONS_ELASTIC_BEANSTALK, DEFAULT_REGIONS_ELASTIC_BEANSTALK);
        defaultProperties.setProperty(PROP_XML_INPUT_FACTORY_SET_SYSTEM_PROPERTY, DEFAULT_XML_INPUT_FACTORY_SET_SYSTEM_PROPERTY);
        defaultProperties.setProperty(PROP_XML_INPUT_FACTORY_SYSTEM_PROPERTY_NAME, DEFAULT_XML_INPUT_FACTORY_SYSTEM_PROPERTY_NAME);
        defaultProperties.setProperty(PROP_XML_INPUT_FACTORY_SYSTEM_PROPERTY_VALUE, DEFAULT_XML_INPUT_FACTORY_SYSTEM_PROPERTY_VALUE);
        defaultProperties.setProperty(PROP_COMMON_CONNECT_HTTP_CLIENT_WRAP_CLIENT, DEFAULT_COMMON_CONNECT_HTTP_CLIENT_WRAP_CLIENT);
        defaultProperties.setProperty(PROP_COMMON_SSL_SOCKET_FACTORY_PROVIDER, DEFAULT_COMMON_SSL_SOCKET_FACTORY_PROVIDER);
        try
        {
            // An IOException from either file discards anything already read from both, because
            // the fallback below replaces the whole table with an empty one; lookups then return
            // only the built-in defaults.
            driverProperties = loadProperties();
        }
        catch (IOException e)
        {
            logger.warn("Failed to load the driver properties file.");
            driverProperties = new Properties();
        }
    }

    public static DriverConfiguration getInstance()
    {
        return driverConf;
    }    
    
    public String getProperty(String key)
    {
        // Properties.get reads only this table and ignores any defaults chain, so the explicit
        // fallback below is what applies the built-in values; a key absent from both tables yields
        // null.
        String value = (String)driverProperties.get(key);
        if (value == null)
        {
            value = (String)defaultProperties.get(key);
        }
        
        return value;
    }

    /**
     * Uses the same file-then-default lookup as getProperty, then parses the text: "5000" returns
     * 5000, while a key found in neither table or a non-numeric value makes Long.parseLong throw
     * NumberFormatException.
     */
    public long getLongProperty(String key)
    {
        String value = (String)driverProperties.get(key);
        if (value == null)
        {
            value = (String)defaultProperties.get(key);
        }        
        return Long.parseLong(value);
    }

    /**
     * Same lookup as getLongProperty; Integer.parseInt also throws NumberFormatException for a
     * null value, non-numeric text or a number outside the int range.
     */
    public int getIntProperty(String key)
    {
        String value = (String)driverProperties.get(key);
        if (value == null)
        {
            value = (String)defaultProperties.get(key);
        }
        return Integer.parseInt(value);
    }
        
    /**
     * Reads the amazon file and then the common file into one table; a missing resource is only
     * logged, but an error while reading either stream propagates to the constructor.
     */
    private Properties loadProperties() throws IOException
    {
        Properties props = new Properties();
        
        InputStream in = null;
        try
        {
            in = this.getClass().getResourceAsStream(DRIVER_PROPERTIES);
            if (in == null)
            {
                logger.warn("Failed to load the driver properties file. Default values will be used instead were applicable.");
            }
            else
            {
                props.load(in);
            }
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
        }
        
        // The stream variable is reused here after the first finally block has closed it; because
        // this file loads second, a key defined in both files ends up with the common file's
        // value.
        try
        {
            in = this.getClass().getResourceAsStream(COMMON_DRIVER_PROPERTIES);
            if (in == null)
            {
                logger.warn("Failed to load the common driver properties file. Default values will be used instead were applicable.");
            }
            else
            {
                props.load(in);
            }
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
        }
        
        // Can be empty when neither resource exists on the classpath.
        return props;
    }

    /**
     * Returns null when the resource is absent; parse errors, and a top-level value that is not a
     * JSON object (ClassCastException from the cast), propagate to the caller. The stream is
     * decoded with the platform default charset.
     */
    public JSONObject loadDummy() throws Exception
    {
        JSONObject json = null;
        InputStream in = null;
        try
        {
            in = this.getClass().getResourceAsStream(DUMMY_JSON);
            if (in == null)
            {
                return null;
            }
            else
            {
                JSONParser parser = new JSONParser();
                json = (JSONObject) parser.parse(new InputStreamReader(in));
            }
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
        }
        
        return json;
    }
    
    /**
     * Reads the amazon script and then the common script and hands both texts to
     * CloudScriptInfo.init, returning null when the amazon script is missing or empty or when the
     * resulting info reports an error. Both streams use the platform default charset.
     */
    public CloudScriptInfo loadScript() throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        
        InputStream in = null;
        try
        {
            in = this.getClass().getResourceAsStream(DRIVER_SCRIPT);
            if (in == null)
            {
                logger.warn("Failed to load the driver script file. Default values will be used instead were applicable.");
            }
            else
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    // readLine strips the line terminators, and re-adding '\n' after every line
                    // normalizes CRLF input and always ends the text with a newline; lines "a" and
                    // "b" give "a\nb\n", length 4.
                    buffer.append(line).append('\n');
                }
            }
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
        }
        
        String script = buffer.toString();
        // An absent or empty amazon script stops here, before the common script is opened; a file
        // holding only blank lines still passes, because each line adds a '\n'.
        if (script.length() == 0)
        {
            return null;
        }
        
        // A fresh buffer keeps the amazon script text out of the common text.
        buffer = new StringBuffer();
        
        try
        {
            in = this.getClass().getResourceAsStream(COMMON_DRIVER_SCRIPT);
            if (in == null)
            {
                // A missing common script leaves the common text as an empty string rather than
                // null, so init below still runs with it.
                logger.warn("Failed to load the common driver script file. Default values will be used instead were applicable.");
            }
            else
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    buffer.append(line).append('\n');
                }
            }
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
        }
        
        String common = buffer.toString();
        
        CloudScriptInfo info = new CloudScriptInfo();
        info.init(script, common);
        
        // An initialization error is reported to callers as the same null returned for a missing
        // script, so they cannot tell the two cases apart.
        if (info.isError())
        {
            return null;
        }
        
        return info;
    }
}
