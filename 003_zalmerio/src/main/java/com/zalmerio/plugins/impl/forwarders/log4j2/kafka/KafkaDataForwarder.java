/*
 * Forwards message strings to a Kafka topic through a Log4j2 KafkaAppender attached to a logger
 * created for the configuration. init reads the Kafka settings and validates them. Under a
 * class-wide lock it then either reuses an existing logger with the same derived name, or builds,
 * starts and registers a new appender and logger in the shared Log4j2 context. internalForwardData
 * logs each message at the configured severity through that logger, so it reports errors until
 * init has set the logger. main is a standalone run that sends one event to a fixed broker and
 * exits.
 */
package com.zalmerio.plugins.impl.forwarders.log4j2.kafka;

import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.forwarders.AbstractDataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardedDataResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;
import com.zalmerio.plugins.common.util.PluginsUtil;
import com.zalmerio.plugins.impl.forwarders.log4j2.Log4j2ForwardingUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.mom.kafka.KafkaAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.spi.StandardLevel;
import org.apache.logging.log4j.status.StatusLogger;
import org.json.simple.JSONObject;

public class KafkaDataForwarder extends AbstractDataForwarder
{
	public static final String DEFAULT_SEVERITY_LEVEL = StandardLevel.ERROR.name();

	/**
	 * The name doubles as the logger name, so equal settings map to the same logger and appender.
	 */
	protected String appenderName; // name is based on host, port, topic, pattern,
														// synced flag and key
	protected String severityName = DEFAULT_SEVERITY_LEVEL;

	protected org.apache.logging.log4j.Logger forwardingLogger = null; 
	
	@Override
	public ForwarderInitResponse init(JSONObject initRequest) throws Exception
	{
		ForwarderInitResponse response = new ForwarderInitResponse();

		JsonConfHandler confHandler = new JsonConfHandler(initRequest);
		String jsonPrefixKey = PluginsUtil.getJsonPrefixKey(confHandler);

		// get values for kafka
		String host = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "host"), "localhost");
		int port = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "port"), 9092);
		String topic = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "topic"), "DefaultTopic");
		String pattern = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "pattern"), "%m");
		boolean synced = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "synced"), true);
		String key = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "key"), "");
		// The level is read from the key serverityLevel; a name that is not a Log4j2 level falls
		// back to ERROR when messages are sent.
		severityName = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "serverityLevel"),
				DEFAULT_SEVERITY_LEVEL);

		// first check if the values are all valid
		if (topic == null || pattern == null || host == null || port <= 1024 || port >= 65535)
		{
			// Accepted ports are 1025 to 65534, so 9092 passes while 80 or 65535 end init here
			// with initOk false.
			response.addErrorMessage("Forwarder is not configured correctly");
			response.setInitOk(false);
			return response;
		}

		// The Log4j2 context and configuration are shared by every forwarder, so setup is
		// serialized across all instances of this class.
		synchronized (KafkaDataForwarder.class)
		{
			// disable status logger so that we don't get bogged down with status logs
			StatusLogger.getLogger().setLevel(Level.OFF);
			
			ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
			try {
				// Log4j2 and Kafka lookups that use the thread context class loader then resolve
				// through this plugin's loader; the caller's loader is restored in the finally
				// block.
				Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
				// With defaults this yields localhost_9092_DefaultTopic__m_true_, since
				// convertToOnlyChars turns each non-letter of the pattern %m into an underscore.
				appenderName = String.format("%s_%d_%s_%s_%s_%s", host, port, topic,
						Log4j2ForwardingUtil.convertToOnlyChars(pattern), synced, key);
	
				
				LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
	
				// A logger with this name means an identical configuration was set up before, so
				// its logger is reused and no second appender is built.
				if (loggerContext.hasLogger(appenderName)) {
					forwardingLogger = LogManager.getLogger(appenderName);
					return response;
				}
	
				Configuration configuration = loggerContext.getConfiguration();		
	
				List<Property> propertyList = new ArrayList<Property>();
				propertyList.add(Property.createProperty("bootstrap.servers", host + ":" + port));
				
				// check if you can add more properties
				try
				{
					// Extra producer settings come as key=value pairs split on #, so
					// acks=all#linger.ms=5 adds two properties. An entry like a=b=c, or one
					// without =, is skipped, and any exception leaves only bootstrap.servers.
					String kafkaProducerProps = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey,  "kafkaProducerProps"), "");
					
					if (PluginsUtil.isNotEmpty(kafkaProducerProps))
					{
						String[] propertiesStr = kafkaProducerProps.split("#");
						for (String propertyStr: propertiesStr)
						{
							// skip if the property is empty
							if (PluginsUtil.isNotEmpty(propertyStr))
							{
								String[] keyValues = propertyStr.split("=");
								if (keyValues.length == 2)
								{
									String propKey = keyValues[0];
									String value = keyValues[1];
									propertyList.add(Property.createProperty(propKey, value));
								}
							}
						}
					}
				}catch (Exception e)
				{
					// do nothing on exception
				}
	
				// With ignoreExceptions false, appender failures propagate to the logging call,
				// where internalForwardData turns them into an error status.
				Appender appender = KafkaAppender.newBuilder().setKey(key).setTopic(topic).setSyncSend(synced)
						.setLayout(PatternLayout.newBuilder().withPattern(pattern).build())
						.setPropertyArray(propertyList.toArray(Property.EMPTY_ARRAY)).setConfiguration(configuration)
						.setName(appenderName).setIgnoreExceptions(false).build();
	
				appender.start();

				// try to remove the root appenders
				try {
					// Each appender attached to the root logger is detached, and any failure in
					// doing so is swallowed so setup continues.
					org.apache.logging.log4j.core.Logger root = loggerContext.getRootLogger();
					if (root != null) {
						Map<String, Appender> rootAppenders = root.getAppenders();
						if (rootAppenders != null) {
							for (Appender app : rootAppenders.values()) {
								root.removeAppender(app);
							}
						}
					}
				} catch (Throwable t) {
					// do nothing
				}
	
				configuration.addAppender(appender);
				
				// The appender is registered in the configuration first, then attached to the
				// named logger, and updateLoggers applies the change to loggers already in use.
				loggerContext.getLogger(appenderName).addAppender(configuration.getAppender(appender.getName()));
				loggerContext.updateLoggers();
	
				// finally we get the logger
				forwardingLogger = LogManager.getLogger(appenderName);
			
			}finally {
				// reset
				Thread.currentThread().setContextClassLoader(contextClassLoader);
			}
			
			return response;
		}
	}

	@Override
	protected ForwardedDataResponse internalForwardData(DataMessage data) throws Exception
	{
		ForwardedDataResponse response = new ForwardedDataResponse();

		// Only the string form of the message is sent; a null string or a missing logger gives an
		// error status.
		if (forwardingLogger != null && data.getMessage() != null)
		{
			try
			{
				org.apache.logging.log4j.Logger forwardingLogger = LogManager.getLogger(appenderName);
				String message = data.getMessage();
				// The level is looked up on every call from severityName, with ERROR as the
				// fallback.
				forwardingLogger.log(Log4j2ForwardingUtil.getSeverityLevel(severityName, DEFAULT_SEVERITY_LEVEL), message);	
				response.setStatusOk();
			} catch (Throwable t)
			{
				response.setStatusError();
			}
		} else
		{
			// if forwarding logger is not set, then we mark as an error
			response.setStatusError();
		}
		return response;
	}

	@Override
	public boolean close()
	{
		return false;
	}

	@Override
	public ForwarderInitResponse verify(JSONObject configuration) throws Exception
	{

		return null;
	}

	@Override
	public String getName()
	{
		return "kafka";
	}
	
	public static void main(String[] args)
	{
		String appenderName = "kafka_test";
		
		LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = loggerContext.getConfiguration();
		Appender appender = KafkaAppender.newBuilder().setName(appenderName).setKey("key").setTopic("sample").setSyncSend(false)
				.setLayout(PatternLayout.newBuilder().withPattern("%m").build())
				.setPropertyArray(new Property[] {Property.createProperty("bootstrap.servers", "kafka.example:9093")}).setConfiguration(configuration)
				.setIgnoreExceptions(false).build();
		
		appender.start();
		configuration.addAppender(appender);
		
		loggerContext.getLogger(appenderName).addAppender(configuration.getAppender(appender.getName()));
		loggerContext.updateLoggers();

		Logger logger = LogManager.getLogger(appenderName);
		logger.error("sample2");
		
		try
		{
			// The pause gives the asynchronous appender time to send before System.exit ends the
			// process.
			Thread.sleep(5000);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		System.exit(0);
	}

}
