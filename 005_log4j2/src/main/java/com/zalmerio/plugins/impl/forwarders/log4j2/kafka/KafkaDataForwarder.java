/*
 * Forwards plugin messages to a Kafka topic by building a Log4j2 KafkaAppender from a JSON
 * configuration and logging each message through a logger dedicated to that appender. init reads
 * connection, layout and security settings into fields, turns the SASL and SSL settings into
 * producer properties through configureKafkaSecurity, adds extra producer properties parsed from
 * one delimited string, and then attaches the appender to a logger named after the whole
 * configuration. internalForwardData later looks that logger up by the same name and logs the
 * message at the configured severity. init must succeed before forwarding; until then
 * forwardingLogger stays null and every forward returns an error status.
 */
package com.zalmerio.plugins.impl.forwarders.log4j2.kafka;

import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.forwarders.AbstractDataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardedDataResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;
import com.zalmerio.plugins.common.util.PluginsUtil;
import com.zalmerio.plugins.impl.forwarders.log4j2.Log4j2ForwardingUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.mom.kafka.KafkaAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.spi.StandardLevel;
import org.apache.logging.log4j.status.StatusLogger;
import org.json.simple.JSONObject;

/**
 * Fields hold the settings read by the most recent init call and are read again by the security
 * helpers, so init sets them before it calls configureKafkaSecurity.
 */
public class KafkaDataForwarder extends AbstractDataForwarder
{

	/**
	 * Resolves to the text "ERROR", which is used both as the config default and as the fallback
	 * when a configured level cannot be resolved.
	 */
	public static final String DEFAULT_SEVERITY_LEVEL = StandardLevel.ERROR.name();
	/**
	 * Used both as the appender name and as the logger name; it is still null when the early
	 * validation check fails, so that error is reported with a null name.
	 */
	protected String appenderName;
	protected String severityName = DEFAULT_SEVERITY_LEVEL;
	protected Logger forwardingLogger = null;
	/**
	 * Accumulates Kafka producer properties written by the security helpers; nothing in the class
	 * removes entries, so a second init on the same instance keeps the earlier ones.
	 */
	private Properties prop = new Properties();
	protected String securityProtocol;
	protected String kafkaUserName;
	protected String kafkaPass;
	protected String keystorePass;
	protected String kafkaAuthMechanism;
	protected String kafkaSecurityModule;
	protected String keystoreFilePath;
	protected String truststoreFilePath;
	protected String truststorePass;
	protected String keystoreType;
	protected String truststoreType;

	@Override
	public ForwarderInitResponse init(JSONObject initRequest) throws Exception
	{
		ForwarderInitResponse response = new ForwarderInitResponse();
		JsonConfHandler confHandler = new JsonConfHandler(initRequest);
		// Every key is looked up under the prefix returned by getJsonPrefixKey, so one JSON
		// request can hold several prefixed forwarder configurations.
		String jsonPrefixKey = PluginsUtil.getJsonPrefixKey(confHandler);
		String host = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "host"), "localhost");
		int port = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "port"), 9092);
		String topic = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "topic"), "DefaultTopic");
		// The default pattern %m writes only the message text, with no timestamp or level.
		String pattern = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "pattern"), "%m");
		boolean synced = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "synced"), true);
		String key = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "key"), (String) null);
		// The key looked up is spelled "serverityLevel"; configurations must use that exact
		// spelling.
		this.severityName = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "serverityLevel"), DEFAULT_SEVERITY_LEVEL);
		this.throwExceptions = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "throwExceptions"), this.throwExceptions);
		// Empty-string defaults mean "not set"; the security helpers skip any setting that is
		// empty after trimming.
		this.kafkaUserName = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "kafkaUserName"), "");
		this.kafkaPass = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "kafkaPass"), "");
		this.keystorePass = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "privateKeyPassword"), "");
		this.securityProtocol = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "kafkaSecurityProtocol"), "");
		this.kafkaAuthMechanism = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "kafkaAuthMechanism"), "");
		this.kafkaSecurityModule = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "kafkaSecurityModule"), "");
		this.keystoreFilePath = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "keystoreFilePath"), "");
		this.truststoreFilePath = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "truststoreFilePath"), "");
		this.truststorePass = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "privateTruststorePassword"), "");
		this.keystoreType = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "keystoreType"), "");
		this.truststoreType = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "truststoreType"), "");

		// Port must lie between 1025 and 65534, so 9092 passes while 443 or 65535 fail; on failure
		// no appender is built and forwardingLogger keeps its previous value.
		if (topic == null || pattern == null || host == null || port <= 1024 || port >= 65535)
		{
			String errorMsg = "Kafka forwarder is not configured correctly. topic = " + topic + ", pattern = " + pattern + ", host = " + host + ", port = " + port;
			handleError(errorMsg, null, appenderName);
			return response;
		}

		// Initializing a Kafka based Log4j2 appender and creating a new logger for this
		// configuration.
		try
		{
			// Locking on the class object serializes appender setup across all instances, because
			// they all change the same shared LoggerContext and configuration.
			synchronized (KafkaDataForwarder.class)
			{
				// Switches off Log4j2's internal status output for the whole JVM; it is not
				// switched back on afterwards.
				StatusLogger.getLogger().setLevel(Level.OFF);
				ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
				try
				{
					// Use this plugin's class loader while the appender is built; restored in finally.
					Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

					// The name encodes every setting, so instances with identical configuration
					// share one logger and appender while any difference yields a new one; the
					// three password values go through convertToOnlyCharsSecure instead of
					// convertToOnlyChars.
					this.appenderName = String.format("%s_%d_%s_%s_%s_%s_%s_%s_%s_%s_%s_%s_%s_%s_%s_%s_%s", host, port, topic,
							Log4j2ForwardingUtil.convertToOnlyChars(pattern), synced, key,
							Log4j2ForwardingUtil.convertToOnlyChars(this.kafkaUserName),
							Log4j2ForwardingUtil.convertToOnlyCharsSecure(this.kafkaPass),
							Log4j2ForwardingUtil.convertToOnlyCharsSecure(this.keystorePass),
							Log4j2ForwardingUtil.convertToOnlyChars(this.securityProtocol),
							Log4j2ForwardingUtil.convertToOnlyChars(this.kafkaAuthMechanism),
							Log4j2ForwardingUtil.convertToOnlyChars(this.kafkaSecurityModule),
							Log4j2ForwardingUtil.convertToOnlyChars(this.keystoreFilePath),
							Log4j2ForwardingUtil.convertToOnlyChars(this.truststoreFilePath),
							Log4j2ForwardingUtil.convertToOnlyCharsSecure(this.truststorePass),
							Log4j2ForwardingUtil.convertToOnlyChars(this.keystoreType),
							Log4j2ForwardingUtil.convertToOnlyChars(this.truststoreType));
					LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
					// A logger with this name already exists, so it is reused and none of the
					// appender building below runs, including the security step.
					if (loggerContext.hasLogger(appenderName))
					{
						this.forwardingLogger = LogManager.getLogger(appenderName);
						return response;
					}
					Configuration configuration = loggerContext.getConfiguration();

					List<Property> propertyList = new ArrayList<>();

					// For the defaults this gives "localhost:9092".
					propertyList.add(Property.createProperty("bootstrap.servers", host + ":" + port));
					// May throw IllegalArgumentException when a configured keystore or truststore
					// path does not exist; the outer catch then clears forwardingLogger.
					this.configureKafkaSecurity();
					for (String propKey : prop.stringPropertyNames())
					{
						Property property = Property.createProperty(propKey, prop.getProperty(propKey));
						propertyList.add(property);
					}

					try
					{
						// Example with the default separators: "acksXPLGEQall#retriesXPLGEQ3" adds
						// acks=all and retries=3.
						String kafkaProducerProps = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "kafkaProducerProps"), "");
						if (PluginsUtil.isNotEmpty(kafkaProducerProps))
						{
							String PROP_SEP = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "kafkaPropSep"), "#");
							String PROP_KEY_VALUE_SEP = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "kafkaPropKeyValueSep"), "XPLGEQ");

							// Split the input by the property separator to get individual properties
							String[] propertiesStr = kafkaProducerProps.split(PROP_SEP);

							// Process each property
							for (String propertyStr : propertiesStr)
							{
								if (PluginsUtil.isNotEmpty(propertyStr))
								{
									int indexOf = propertyStr.indexOf(PROP_KEY_VALUE_SEP);
									if (indexOf > -1)
									{
										// Limit 2 splits only at the first key-value separator, so
										// any later occurrences stay inside the value; pieces
										// without the separator are skipped.
										String[] keyValues = propertyStr.split(PROP_KEY_VALUE_SEP, 2);
										String propKey = keyValues[0];
										String value = keyValues[1];
										propertyList.add(Property.createProperty(propKey, value));
									}
								}
							}
						}
					} catch (Exception e)
					{
						// A parsing failure is only reported, and the appender is still built with
						// the properties collected so far.
						handleError("Could not initialize a socket based data forwarder", e, appenderName);
					}

					// An empty key becomes null, and with ignoreExceptions false, send failures
					// are rethrown to the logging call, which internalForwardData catches.
					Appender appender = KafkaAppender.newBuilder()
							.setKey(PluginsUtil.isEmpty(key) ? null : key)
							.setTopic(topic)
							.setSyncSend(synced)
							.setLayout(PatternLayout.newBuilder().withPattern(pattern).build())
							.setPropertyArray(propertyList.toArray(Property.EMPTY_ARRAY))
							.setConfiguration(configuration)
							.setName(appenderName)
							.setIgnoreExceptions(false)
							.build();

					// Started before it is registered so it is already running when loggers are
					// updated to use it.
					appender.start();

					try
					{
						// Detaches every appender from the root logger, so output from other
						// loggers that only reaches the root is no longer written there; any
						// failure here is swallowed and setup continues.
						org.apache.logging.log4j.core.Logger rootLogger = loggerContext.getRootLogger();
						if (rootLogger != null)
						{
							Map<String, Appender> appenders = rootLogger.getAppenders();
							if (appenders != null)
							{
								for (Appender app : appenders.values())
								{
									rootLogger.removeAppender(app);
								}
							}
						}
					} catch (Throwable ex)
					{
					}

					// The appender is registered in the configuration and then attached to the
					// named logger; updateLoggers makes existing Logger instances pick up the
					// change.
					configuration.addAppender(appender);
					loggerContext.getLogger(appenderName).addAppender(configuration.getAppender(appender.getName()));
					loggerContext.updateLoggers();
					this.forwardingLogger = LogManager.getLogger(appenderName);
				} finally
				{
					// Restores the caller's class loader whether setup succeeded or threw.
					Thread.currentThread().setContextClassLoader(contextClassLoader);
				}
			}
		} catch (Exception e)
		{
			// Any setup failure leaves forwarding disabled until a later init succeeds.
			this.forwardingLogger = null;
			handleError("Could not initialize a kafka based data forwarder", e, appenderName);
		}
		return response;
	}

	@Override
	protected ForwardedDataResponse internalForwardData(DataMessage data) throws Exception
	{
		ForwardedDataResponse response = new ForwardedDataResponse();

		// A null message is treated as an error even when the logger exists.
		if (this.forwardingLogger == null || data.getMessage() == null)
		{
			response.setStatusError();
			handleError("Could not forward data, forwardingLogger = " + this.forwardingLogger, null, appenderName);
		} else
		{
			try
			{
				// Looked up by name, which returns the logger init attached the appender to, since
				// both use appenderName.
				Logger forwardingLogger = LogManager.getLogger(appenderName);
				String message = data.getMessage();
				// The level is resolved from severityName on every call, falling back to the
				// default level name.
				forwardingLogger.log(Log4j2ForwardingUtil.getSeverityLevel(this.severityName, DEFAULT_SEVERITY_LEVEL), message);
				response.setStatusOk();
			} catch (Throwable t)
			{
				response.setStatusError();
				handleError("Could not forward data, forwardingLogger = " + this.forwardingLogger, t, appenderName);
			}
		}

		return response;
	}

	@Override
	public boolean close()
	{
		// Leaves the appender and logger registered in the shared context and reports false.
		return false;
	}

	@Override
	public ForwarderInitResponse verify(JSONObject configuration) throws Exception
	{
		//Stub Implementation only.
		return null;
	}

	@Override
	public String getName()
	{
		return "kafka";
	}

	/**
	 * Configures the Kafka security properties (SASL/SSL and security protocol)
	 */
	public void configureKafkaSecurity() {
		// SASL settings are written first, then SSL settings, then the protocol, all into the
		// shared prop object that init copies into the appender properties.
		this.updateSaslInConfigToProp();
		this.updateSSLInConfigToProp();
		// security.protocol is only set when configured; otherwise the Kafka client's own default
		// applies.
		if (PluginsUtil.isNotEmpty(this.securityProtocol)) {
			this.prop.put("security.protocol", this.securityProtocol);
		}
	}
	
	/*
	 * Internal Method for SASL Configuration
	 */
	private void updateSaslInConfigToProp() {
		// SASL is configured only when both user name and password are non-blank after trimming;
		// otherwise nothing is added.
		if(PluginsUtil.isEmpty(this.kafkaUserName.trim()) || PluginsUtil.isEmpty(this.kafkaPass.trim())) {
			return;
		}
		//JAAS config built from the configured login module and credentials
		String jaasTemplate = "%s required username=\"%s\" password=\"%s\";";
		// Example: module M, user "u", password "p" give M required username="u" password="p";
		// while the mechanism is stored exactly as configured.
		String jaasCfg = String.format(jaasTemplate, this.kafkaSecurityModule, this.kafkaUserName.trim(), this.kafkaPass.trim());
		prop.put("sasl.mechanism", this.kafkaAuthMechanism);
		prop.put("sasl.jaas.config",jaasCfg);
	}
	
	/*
	 * Internal Method for SSL Configuration
	 */
	private void updateSSLInConfigToProp() {
		// getAbsolutePath throws if a non-blank path does not exist, which aborts init.
		String keyStorePath = this.getAbsolutePath(this.keystoreFilePath, "keystore");
        if (keyStorePath != null && !keyStorePath.trim().isEmpty()) {
        	prop.put("ssl.keystore.location", keyStorePath.trim());
            // The same keystore password is used both for the store and for the private key inside
            // it.
            if (this.keystorePass != null && !this.keystorePass.trim().isEmpty()) {
            	prop.put("ssl.keystore.password", this.keystorePass.trim());
            	prop.put("ssl.key.password", this.keystorePass.trim());
            }
            if (this.keystoreType != null && !this.keystoreType.trim().isEmpty()) {
            	prop.put("ssl.keystore.type", this.keystoreType.trim());
            }
        }
        
        // Mirrors the keystore handling, except there is no separate key password.
        String truststorePath = this.getAbsolutePath(this.truststoreFilePath, "truststore");
        if (truststorePath != null && !truststorePath.trim().isEmpty()) {
        	prop.put("ssl.truststore.location", truststorePath.trim());
            if (this.truststorePass != null && !this.truststorePass.trim().isEmpty()) {
            	prop.put("ssl.truststore.password", this.truststorePass.trim());
            }
            if (this.truststoreType != null && !this.truststoreType.trim().isEmpty()) {
            	prop.put("ssl.truststore.type", this.truststoreType.trim());
            }
        }
	}
	
	 /**
	  * Returns null for null or blank input, the absolute path for an existing file resolved
	  * against the working directory, and throws IllegalArgumentException for a non-blank path
	  * that does not exist.
	  */
	 private String getAbsolutePath(String filePath, String type) {
        if (filePath == null) {
            return null;
        }
        File file = new File(filePath);
        if (file.exists()) {
            // Resolve relative path to absolute
            if (file != null) {
                filePath = file.getAbsolutePath();
            }
        } else if (!filePath.trim().isEmpty()){
            throw new IllegalArgumentException("Illegal kafka listener config, " + type + " with path = " + filePath + " not found");
        } else {
            filePath = null;
        }
        return filePath;
	}
	
	 /**
	  * Standalone manual run: loads producer properties from a properties file, builds an
	  * asynchronous appender with a fixed topic and key, logs one message at error level, waits,
	  * then exits.
	  */
	 public static void main(String[] args) {
		    String appenderName = "kafka_test";

		    // Load Kafka properties from your config.properties file
		    String configFilePath = "C:\\kafka-exp\\config.properties"; // Update this path
		    Properties props = new Properties();
		    try (FileInputStream fis = new FileInputStream(configFilePath)) {
		      props.load(fis);
		    } catch (IOException e) {
		      e.printStackTrace();
		      return;
		    }

		    // Convert properties to Log4j2 Property array
		    Property[] properties = props.entrySet().stream()
		        .map(entry -> Property.createProperty(entry.getKey().toString(), entry.getValue().toString()))
		        .toArray(Property[]::new);

		    // Get current logger context and configuration
		    LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
		    Configuration configuration = loggerContext.getConfiguration();

		    // Create and configure KafkaAppender
		    Appender appender = KafkaAppender.newBuilder()
		        .setName(appenderName)
		        .setKey("key") // Replace with your key
		        .setTopic("test-topic") // Replace with your topic (ensure it exists)
		        .setSyncSend(false)
		        .setLayout(PatternLayout.newBuilder().withPattern("%m").build())
		        .setPropertyArray(properties)
		        .setConfiguration(configuration)
		        .setIgnoreExceptions(false)
		        .build();
		    appender.start();

		    // Add Appender to configuration
		    configuration.addAppender(appender);

		    // Add Appender to logger
		    loggerContext.getLogger(appenderName).addAppender(configuration.getAppender(appender.getName()));
		    loggerContext.updateLoggers();

		    // Get logger and log messages
		    Logger logger = LogManager.getLogger(appenderName);
		    logger.error("test2");

		    // Wait for a few seconds before exiting
		    try {
		      // Because syncSend is false, the pause gives the producer time to deliver the
		      // message before System.exit ends the JVM.
		      Thread.sleep(5000);
		    } catch (InterruptedException e) {
		      e.printStackTrace();
		    }

		    // Force exit
		    System.exit(0);
		  }
}
