/*
 * Forwards data messages to a remote socket endpoint through Log4j2: init reads the settings,
 * builds one socket appender with a pattern, syslog or RFC 5424 layout, and attaches it to a
 * logger named after that appender in the shared logger context. Later instances with identical
 * settings find that logger and reuse it instead of building another appender. preSend can refresh
 * the host name to report, and internalForwardData logs each message through the logger with the
 * host name and timestamp as parameters. init must run first, since forwarding reports an error
 * while the logger is null.
 */
package com.zalmerio.plugins.impl.forwarders.log4j2.socket;

import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.forwarders.AbstractDataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardPreSendResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardedDataResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;
import com.zalmerio.plugins.common.util.PluginsUtil;
import com.zalmerio.plugins.impl.forwarders.log4j2.Log4j2ForwardingUtil;
import com.zalmerio.plugins.impl.forwarders.log4j2.socket.layout.CustomHostRfc5424Layout;
import com.zalmerio.plugins.impl.forwarders.log4j2.socket.layout.CustomHostSyslogLayout;
import com.zalmerio.plugins.impl.forwarders.log4j2.socket.layout.Log4j2LayoutType;
import com.zalmerio.plugins.impl.forwarders.log4j2.socket.pooling.XPLGSocketAppender;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.SocketAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.layout.Rfc5424Layout;
import org.apache.logging.log4j.core.layout.SyslogLayout;
import org.apache.logging.log4j.core.net.Facility;
import org.apache.logging.log4j.core.net.Protocol;
import org.apache.logging.log4j.spi.StandardLevel;
import org.apache.logging.log4j.status.StatusLogger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SocketDataForwarder extends AbstractDataForwarder {

	public static final String			LAYOUT_JSON_KEY										= "layoutType";
	public static final String			PATTERN_JSON_KEY									= "pattern";
	public static final String			FACILITY_JSON_KEY									= "facility";
	public static final String			APP_NAME_JSON_KEY									= "appName";
	public static final String			INCLUDE_NEW_LINE_JSON_KEY							= "includeNewLine";
	public static final String			ESCAPE_NL_JSON_KEY									= "escapeNL";
	public static final String			NUM_OF_CONNECTIONS_JSON_KEY							= "numberOfConnections";
	/**
	 * Passed as the enterprise number to both RFC 5424 layout factories in init.
	 */
	public static final int				XPLG_ENTERPRISE_NUMBER								= 45222;

	/**
	 * Keys are lower-cased enum names, so the lower-cased protocol setting from init can be looked
	 * up directly; an unrecognised name yields null.
	 */
	protected static Map<String, Protocol>	protocolMap										= new HashMap<String, Protocol>();
	protected static Map<Integer, Level>	severityToLevel;

	static {
		// Init protocol map
		for (Protocol protocol : Protocol.values()) {
			protocolMap.put(protocol.name().toLowerCase(), protocol);
		}

		// Map Log4j2 int level to its Level
		severityToLevel = new HashMap<Integer, Level>();
		// Keyed by each level's integer value so internalForwardData can turn the numeric
		// severityLevel back into a Level.
		for (Level e : Level.values()) {
			severityToLevel.put(e.intLevel(), e);
		}
	}

	protected boolean					useLogHost										= true;
	protected String						appenderName;
	protected String						forwardingHostName								= null;
	protected SimpleDateFormat				syslogDateFormat								= null;
	/**
	 * Looked up in severityToLevel on every send; it defaults to the integer value of ERROR.
	 */
	protected int							severityLevel									= StandardLevel.ERROR.intLevel();
	/**
	 * Static, so it is shared by all instances; each init that asks for more than one connection
	 * takes the next value to pick its connection slot.
	 */
	protected static AtomicLong				counter											= new AtomicLong();

	/**
	 * Null until init succeeds and reset to null when init fails; internalForwardData reports an
	 * error for every message while it is null.
	 */
	protected Logger							forwardingLogger								= null;

	@Override
	public String getName() {
		return "socket";
	}

	@Override
	public ForwarderInitResponse init(JSONObject initRequest) throws Exception {
		ForwarderInitResponse response = new ForwarderInitResponse();

		JsonConfHandler confHandler = new JsonConfHandler(initRequest);
		String jsonPrefixKey = PluginsUtil.getJsonPrefixKey(confHandler);

		useLogHost = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "useLogHost"), useLogHost);
		String customLogHost = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "customLogHost"), null);

		String host = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "host"), "localhost");
		int port = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "port"), 514);
		// Lower-cased to match the protocolMap keys.
		String protocol = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "protocol"), "tcp").toLowerCase();
		String layoutType = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, LAYOUT_JSON_KEY), Log4j2LayoutType.getDefault().getName());
		String pattern = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, PATTERN_JSON_KEY), "%m%n");
		String facilityStr = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, FACILITY_JSON_KEY), Facility.LOCAL0.name());
		Facility facility = Facility.toFacility(facilityStr);
		String appName = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, APP_NAME_JSON_KEY), null);
		boolean includeNewLine = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, INCLUDE_NEW_LINE_JSON_KEY), true);
		String escapeNL = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, ESCAPE_NL_JSON_KEY), null);

		throwExceptions = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "throwExceptions"), throwExceptions);

		// Stays 1 when the advanced settings are absent, empty or unparsable, because the catch
		// below swallows any parse or cast error.
		int numOfConnections = 1;

		try {
			// advancedObj is inherited and is parsed from the "advanced" string only when it is
			// not already set.
			if (advancedObj == null) {
				String advancedValue = getJsonConfigurationValue(initRequest, "advanced", null);
				if (advancedValue != null && !advancedValue.isEmpty()) {
					advancedValue = advancedValue.trim();
					if (advancedValue.length() > 0) {
						JSONParser jsonParser = new JSONParser();
						advancedObj = (JSONObject) jsonParser.parse(advancedValue);
					}
				}
			}

			if (advancedObj != null) {
				numOfConnections = (int) getJsonConfigurationValue(advancedObj, NUM_OF_CONNECTIONS_JSON_KEY, numOfConnections);
			}
		} catch (Exception exception) {
			// do nothing
		}

		// Rotates instances over the slots: with 3 connections, successive counter values 0, 1, 2,
		// 3 give slots 0, 1, 2, 0; with 1 or fewer connections the slot is always 1 and the
		// counter is not advanced.
		int connectionNum = numOfConnections <= 1 ? 1 : (int) (counter.getAndIncrement() % numOfConnections);

		appenderName = String.format("%s_%d_%s_%s_%b_%s_%s_%s_%b_%s_%s_%d", host.replace(".", "_"), port, protocol, layoutType, useLogHost, Log4j2ForwardingUtil.convertToOnlyChars(pattern), facilityStr, appName, includeNewLine, escapeNL, customLogHost == null ? "null" : customLogHost.replace(".", "_"), connectionNum);

		if (customLogHost != null && !customLogHost.isEmpty()) {
			// using a custom host name
			forwardingHostName = customLogHost;
			// A custom host forces the host parameter to be sent even if useLogHost was configured
			// false.
			useLogHost = true;
		} else {
			// not using a custom host name - try using the possibly supplied host
			if (useLogHost) {
				String dateFormat = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "syslogDateFormat"), "yyyy-MM-dd'T'HH:mm:ss");
				syslogDateFormat = new SimpleDateFormat(dateFormat, Locale.ENGLISH);

				String hostName = confHandler.get(PluginsUtil.getConfigurationKey("XPLG_META", "host"), "localhost");
				// An empty or "localhost" enrichment value leaves forwardingHostName null.
				if (hostName != null && !hostName.isEmpty() && !hostName.equalsIgnoreCase("localhost")) {
					// using the host enrichment field
					forwardingHostName = hostName;
				}
			}
		}

		try {
			// The logger context is shared, so the existence check and the appender registration
			// are done under one class-wide lock; otherwise two instances with the same name could
			// both build and register appenders.
			synchronized (SocketDataForwarder.class) {
				// avoiding "ERROR StatusLogger No Log4j 2 configuration file found. Using default configuration" message
				StatusLogger.getLogger().setLevel(Level.OFF);

				LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
				// An earlier instance with the same settings already set this logger up, so reuse
				// it and skip building a new appender.
				if (loggerContext.hasLogger(appenderName)) {
					forwardingLogger = LogManager.getLogger(appenderName);
					return response;
				}

				Configuration configuration = loggerContext.getConfiguration();

				Layout<? extends Serializable> layout = null;
				// Any layout type that reaches the default branch leaves layout null.
				switch (Log4j2LayoutType.getLayout(layoutType)) {
				case PATTERN:
					layout = PatternLayout.newBuilder().withPattern(pattern).build();
					break;
				case SYSLOG:
					if (useLogHost) {
						layout = CustomHostSyslogLayout.newBuilder().setIncludeNewLine(includeNewLine).setEscapeNL(escapeNL).setUseLogHost(useLogHost).setFacility(facility).build();
					} else {
						layout = SyslogLayout.newBuilder().setEscapeNL(escapeNL).setIncludeNewLine(includeNewLine).setFacility(facility).build();
					}
					break;
				case RFC5424:
					if (useLogHost) {
						layout = CustomHostRfc5424Layout.createLayout(facility, null, XPLG_ENTERPRISE_NUMBER, false, null, null, null, includeNewLine, escapeNL, appName, null, null, null, null, null, false, null, null);
					} else {
						layout = Rfc5424Layout.createLayout(facility, null, XPLG_ENTERPRISE_NUMBER, false, null, null, null, includeNewLine, escapeNL, appName, null, null, null, null, null, false, null, null);
					}
					break;
				default:
					break;
				}

				SocketAppender.Builder builder = null;
				// More than one connection selects the pooled builder, told which slot this
				// instance uses.
				if (numOfConnections > 1) {
					builder = XPLGSocketAppender.newBuilder().setConnectionNumber(connectionNum);
				} else {
					builder = SocketAppender.newBuilder();
				}

				// Ignore-exceptions is off, so send failures are thrown to the logging call and
				// caught in internalForwardData, which marks the response as an error.
				Appender appender = builder.withHost(host).withPort(port).withProtocol(protocolMap.get(protocol)).setLayout(layout).setName(appenderName).setIgnoreExceptions(false).build();

				// starting appender
				appender.start();
				// All root logger appenders are removed before this appender is registered; any
				// failure here is swallowed so registration still proceeds.
				try {
					org.apache.logging.log4j.core.Logger rootLogRoot = loggerContext.getRootLogger();
					if (rootLogRoot != null) {
						Map<String, Appender> rootAppenders = rootLogRoot.getAppenders();
						if (rootAppenders != null)
							for (Appender app : rootAppenders.values()) {
								rootLogRoot.removeAppender(app);
							}
					}
				} catch (Throwable t) {
					// ignore - removing the root logger's appenders is best effort
				}

				// registering the appender
				configuration.addAppender(appender);

				// assigning the appender to the logger
				loggerContext.getLogger(appenderName).addAppender(configuration.getAppender(appender.getName()));

				// updating loggers
				loggerContext.updateLoggers();

				// making sure the internal logger is not null
				forwardingLogger = LogManager.getLogger(appenderName);
			}
		} catch (Exception exception) {
			// Clearing the logger makes every later send fail fast with an error response.
			forwardingLogger = null;
			handleError("Could not initialize a socket based data forwarder", exception, appenderName);
		}

		return response;
	}

	@Override
	protected ForwardedDataResponse internalForwardData(DataMessage data) throws Exception {
		ForwardedDataResponse response = new ForwardedDataResponse();
		if (forwardingLogger != null && data.getMessage() != null) {

			try {
				String message = data.getMessage();
				// Falls back to INFO if severityLevel matches no known level.
				Level level = severityToLevel.getOrDefault(severityLevel, Level.INFO);
				List<Object> listParams = new ArrayList<Object>();
				// Parameters go in a fixed order: host name first when useLogHost is set, then the
				// timestamp.
				if (useLogHost) {
					listParams.add(forwardingHostName);
				}
				// The timestamp is added only when positive, so params holds 0, 1 or 2 entries and
				// the timestamp sits at index 0 when no host is sent.
				if (data.getTimestamp() > 0) {
					listParams.add(data.getTimestamp());
				}
				Object[] params = new Object[listParams.size()];
				listParams.toArray(params);

				forwardingLogger.log(level, message, params);
				response.setStatusOk();
			} catch (Exception exception) {
				response.setStatusError();
				handleError("Could not forward data, forwardingLogger = " + forwardingLogger, exception, appenderName);
			}
		} else {
			// A null logger or a null message both produce an error response without attempting to
			// log.
			response.setStatusError();
			handleError("Could not forward data, forwardingLogger = " + forwardingLogger, null, appenderName);
		}
		return response;
	}

	@Override
	public ForwardPreSendResponse preSend(JSONObject preSendRequest) throws Exception {

		ForwardPreSendResponse forwardPreSendResponse = super.preSend(preSendRequest);
		// A failed base check is returned unchanged and the host name is not touched.
		if (!forwardPreSendResponse.isOK()) {
			return forwardPreSendResponse;
		}

		if (preSendRequest == null) {
			// nothing to update - return the good status
			return forwardPreSendResponse;
		}

		// Recomputes the reported host from the request, passing the current name and useLogHost
		// into the lookup.
		forwardingHostName = PluginsUtil.getForwardingHostName(preSendRequest, useLogHost, forwardingHostName);

		return forwardPreSendResponse;
	}

	@Override
	public boolean close() {
		return false;
	}

	@Override
	public ForwarderInitResponse verify(JSONObject configuration) throws Exception {
		return null;
	}

	public static void main(String[] args) {
		JSONArray arr = new JSONArray();
		// Prints a JSON array with one object per Facility value, using the enum name as both id
		// and name.
		for (Facility facility : Facility.values()) {
			JSONObject f = new JSONObject();
			f.put("id", facility.name());
			f.put("name", facility.name());
			arr.add(f);
		}
		System.out.println(arr.toString());
	}
}
