/*
 * Builds a Log4j2 Kafka appender from JSON settings and sends each forwarded message through it.
 * init reads host, port, topic, layout pattern, sync mode, key, severity and optional extra
 * producer properties. It then creates or reuses a logger whose name encodes those settings and
 * stores it in forwardingLogger, which internalForwardData needs. Setup runs under a class-wide
 * lock because every instance changes the same shared Log4j2 logger context.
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
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.mom.kafka.KafkaAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.spi.StandardLevel;
import org.apache.logging.log4j.status.StatusLogger;
import org.json.simple.JSONObject;

public class KafkaDataForwarder extends AbstractDataForwarder{
	
	/**
	 * Used when the configuration gives no severity, and again as the fallback when the stored
	 * name is resolved to a level on each send.
	 */
	public static final String 	DEFAULT_SEVERITY_LEVEL = StandardLevel.ERROR.name();

	/**
	 * Serves as both the appender name and the logger name, so instances with identical settings
	 * end up sharing one logger and appender.
	 */
	protected String 			appenderName;
	protected String 			severityName = DEFAULT_SEVERITY_LEVEL;
	/**
	 * Stays null until init succeeds; internalForwardData reports an error status while it is
	 * null.
	 */
	protected Logger 			forwardingLogger = null;
	
	/**
	 * Usually used to initialize the plugin state according to given initialization data
	 * @param initRequest initialization data
	 * @return initialization response
	 * @throws Exception in case of an error
	 */
	public ForwarderInitResponse init(JSONObject initRequest) throws Exception{
		// Returned as-is on every path, including rejected settings and failed setup; success
		// shows only as a non-null forwardingLogger.
		ForwarderInitResponse response = new ForwarderInitResponse();
		
		JsonConfHandler confHandler = new JsonConfHandler(initRequest);
		String jsonPrefixKey 		= PluginsUtil.getJsonPrefixKey(confHandler);

		String host = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "host"), "localhost");
		int port = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "port"), 9092);
		String topic = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "topic"), "DefaultTopic");
		String pattern = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "pattern"), "%m");
		boolean synced = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "synced"), true);

		String key = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "key"), "");
		severityName = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "serverityLevel"), DEFAULT_SEVERITY_LEVEL);

		// The port must lie strictly between 1024 and 65535, so 9092 passes and 80 does not; on
		// rejection no logger is created and later forwards report errors.
		if(topic == null || pattern == null || host == null || !(port > 1024 && port < 65535)){
			return response; 
		}

		try{
			// The check-then-create below touches the shared logger context, so the class lock
			// keeps two instances with the same settings from both adding an appender.
			synchronized (KafkaDataForwarder.class) {
				StatusLogger.getLogger().setLevel(Level.OFF);
				ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
				try{
					// Log4j2 and the Kafka client load classes through the context class loader,
					// so it points at this plugin's loader during setup and is restored in
					// finally.
					Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
					appenderName = String.format("%s_%d_%s_%s_%s_%s", host, port, topic, Log4j2ForwardingUtil.convertToOnlyChars(pattern), synced, key);
					LoggerContext loggerContext = (LoggerContext)LogManager.getContext(false);
					// A logger with this name exists only if an earlier init with the same
					// settings built it, so it is reused rather than given a second appender.
					if(loggerContext.hasLogger(appenderName)){
						forwardingLogger = LogManager.getLogger(appenderName);
						return response;
					}
					Configuration configuration = loggerContext.getConfiguration();
					
					List<Property> propertyList = new ArrayList<Property> ();
					propertyList.add(Property.createProperty("bootstrap.servers",  host + ":" + port));
					// Extra producer properties are split into entries by PROP_SEP and into key
					// and value at the first PROP_KEY_VALUE_SEP; for example
					// "acksXPLGEQall#retriesXPLGEQ3" yields acks=all and retries=3. Entries
					// without the separator are skipped. Both separators are regular expressions
					// to split, and any failure here keeps only the properties added so far.
					try{
						String kafkaProducerProps = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "kafkaProducerProps"), "");
						if (PluginsUtil.isNotEmpty(kafkaProducerProps)) {
							String PROP_SEP = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "kafkaPropSep"), "#");
							String PROP_KEY_VALUE_SEP = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "kafkaPropKeyValueSep"), "XPLGEQ");
							final String[] propertiesStr = kafkaProducerProps.split(PROP_SEP);
							for(String propertyStr: propertiesStr) {
								if (!PluginsUtil.isNotEmpty(propertyStr)) continue;
								int indexOf = propertyStr.indexOf(PROP_KEY_VALUE_SEP);
								if (indexOf > -1) {
									final String[] keyValues = propertyStr.split(PROP_KEY_VALUE_SEP, 2);
									final String propKey = keyValues[0];
									final String value = keyValues[1];
									propertyList.add(Property.createProperty(propKey, value));
								}
							}
						}
					} catch(Exception e) { }
					// With ignoreExceptions off, send failures are thrown to the caller of log,
					// where internalForwardData turns them into an error status.
					Appender appender = KafkaAppender.newBuilder().setKey(key).setTopic(topic).setSyncSend(synced).
							setLayout(PatternLayout.newBuilder().withPattern(pattern).build()).
							setPropertyArray(propertyList.toArray(Property.EMPTY_ARRAY)).
							setConfiguration(configuration).setName(appenderName).setIgnoreExceptions(false).build();
					appender.start();
					try{
						// Forwarded events pass up to the root logger through additivity, so
						// removing root's appenders keeps them from also being written there; any
						// failure in this step is ignored.
						org.apache.logging.log4j.core.Logger root = (org.apache.logging.log4j.core.Logger) loggerContext.getRootLogger();
						if(root != null){
							Map<String, Appender> rootAppenders = root.getAppenders();
							if(rootAppenders != null){
								for (Appender app: rootAppenders.values()) {
									root.removeAppender(app);
								}
							}
						}
					} catch (Throwable t) { }
					configuration.addAppender(appender);
					// updateLoggers must follow the change so existing Logger handles pick up the
					// new appender.
					loggerContext.getLogger(appenderName).addAppender(configuration.getAppender(appender.getName()));
					loggerContext.updateLoggers();
					forwardingLogger = LogManager.getLogger(appenderName);
				} finally{
					Thread.currentThread().setContextClassLoader(contextClassLoader);
				}
			} //synchronized (KafkaDataForwarder.class)
		} catch (Exception e) { 
			// Any setup failure leaves no logger, so each later forward reports an error.
			forwardingLogger = null;
		} 
		return response;
	} //init(JSONObject initRequest)
	
	/**
	 * Usually used to forward a message to the 3rd-party
	 * @param data the data to forward
	 * @return the result of the operation
	 * @throws Exception in case of an error
	 */
	protected ForwardedDataResponse internalForwardData(DataMessage data) throws Exception{
		ForwardedDataResponse response = new ForwardedDataResponse();
		
		// Without a logger from init, or with a null message, nothing is sent.
		if(forwardingLogger == null || data.getMessage() == null){
			response.setStatusError();
			return response;
		}
		
		try{
			Logger forwardingLogger = LogManager.getLogger(appenderName);
			String message = data.getMessage() ;
			// The level is resolved on each call from severityName and falls back to ERROR.
			forwardingLogger.log(Log4j2ForwardingUtil.getSeverityLevel(severityName , DEFAULT_SEVERITY_LEVEL) , message);
			response.setStatusOk();
		} catch (Throwable t){
			// Any throwable from logging, including send errors from the appender, becomes an
			// error status rather than escaping.
			response.setStatusError();
		}
		return response;
	}

	/**
	 * Usually used to activate cleanup of the plugin 
	 * @return true in case cleanup was performed successfully
	 */
	public boolean close(){
		// Reports no cleanup and leaves the appender attached and running.
		return false;
	}
	
	/**
	 * Usually used to verify that the plugin configuration is valid
	 * @param configuration the initialization data
	 * @return plugin verification response
	*  @throws Exception in case of an error
	 */
	public ForwarderInitResponse verify(JSONObject configuration) throws Exception{
		// Performs no check and returns null.
		return null;
	}
	
	/**
	 * The type name of the KafkaForwarder (DO NOT change the name)
	 * @return the ES name id (kafka}
	 */
	public String getName(){
		// The returned identifier is "kafka".
		return "kafka";
	}
	
	/**
	 * Standalone run that builds an asynchronous Kafka appender, logs one ERROR event and sleeps
	 * five seconds so the background send can complete before the process exits.
	 */
	public static void main(String [] args){
		
		String appenderName = "kafka_test";
		LoggerContext loggerContext = (LoggerContext)LogManager.getContext(false);
		Configuration configuration = loggerContext.getConfiguration();
		
		Appender kafkaAppender = KafkaAppender.newBuilder().
		setName(appenderName).setKey("key").setTopic("demo").setSyncSend(false).
		setLayout(PatternLayout.newBuilder().withPattern("%m").build()).
		setPropertyArray(new Property[]{Property.createProperty("bootstrap.servers", "kafka-broker.example:9093")}).
		setConfiguration(configuration).
		setIgnoreExceptions(false).build();
		kafkaAppender.start();
		
		configuration.addAppender(kafkaAppender);
		loggerContext.getLogger(appenderName).addAppender(configuration.getAppender(kafkaAppender.getName()));
		loggerContext.updateLoggers();
		Logger forwardingLogger = LogManager.getLogger(appenderName); 
		forwardingLogger.error("demo2");
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
}
