/*
 * Sends each forwarded message to a remote syslog server over TCP or UDP through syslog4j. init
 * reads the settings, either at top level or under a "configuration" entry, and builds a UDP or
 * TCP net config from them. It then gets a shared SyslogIF from SyslogManager, keyed by protocol,
 * host, port, facility and flags; on any failure it records an error and leaves the forwarder
 * uninitialized. preSend may refresh the host name to prepend. internalForwardData then adds a
 * syslog-style timestamp and host name if asked, and writes the message at the configured
 * severity.
 */
package com.zalmerio.plugins.impl.forwarders.syslog;

import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.forwarders.AbstractDataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardPreSendResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardedDataResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;
import com.zalmerio.plugins.common.util.PluginsUtil;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.simple.JSONObject;
import org.productivity.java.syslog4j.SyslogIF;
import org.productivity.java.syslog4j.impl.backlog.NullSyslogBackLogHandler;
import org.productivity.java.syslog4j.impl.net.AbstractNetSyslogConfig;
import org.productivity.java.syslog4j.impl.net.tcp.TCPNetSyslogConfig;
import org.productivity.java.syslog4j.impl.net.udp.UDPNetSyslogConfig;

/**
 * Forward data to external syslog servers (via TCP/UDP)
 */

public class SyslogDataForwarder extends AbstractDataForwarder {
	public static final String TYPE_TCP = "TCP";
	public static final String TYPE_UDP = "UDP";

	// key used for max syslog message length. The default is 100K chars.
	public static final String MAX_MESSAGE_LENGTH = "maxMessageLength";

	public static final String SEND_LOCAL_NAME = "sendLocalName";
	public static final String SEND_LOCAL_TIME = "sendLocalTime";
	public static final String USE_STRUCTURED_DATA = "useStructuredData";
	public static final String USE_EVENT_DATE_JSON_KEY = "useEventDate";
	public static final String NOT_THREADED = "notThreaded";
	public static final String NUM_OF_THREADS = "numOfThreads";
	public static final String IS_THROW_EXCEPTION_ON_WRITE = "isThrowExceptionOnWrite";
	public static final String IS_USE_NULL_BACKLOG_WRITER = "isUseNullWriter";
	
	/**
	 * Values 0 to 7 pick the syslog4j method in internalForwardData; any other value sends
	 * nothing, yet forwarding still reports OK.
	 */
	protected int severityLevel = 6; // Information
	protected boolean sendLocalName = false;
	protected boolean sendLocalTime = false;
	protected boolean useLogHost = false;
	protected boolean useEventDate = false;
	protected String forwardingHostName = null;
	/**
	 * The trailing space in the pattern separates the timestamp from the host name that follows
	 * it; init replaces this format when useLogHost is set.
	 */
	protected SimpleDateFormat syslogDateFormat = new SimpleDateFormat("MMM dd HH:mm:ss ", Locale.ENGLISH);
	protected SyslogIF syslog = null;
	/**
	 * Static, so the count is shared by every forwarder instance; each successful pass through
	 * init bumps it to choose a syslog key postfix.
	 */
	protected static int numOfThreadsCounter = 0;

	@Override
	public ForwarderInitResponse init(JSONObject initRequest) throws Exception {
		ForwarderInitResponse response = new ForwarderInitResponse();
		JsonConfHandler confHandler = new JsonConfHandler(initRequest);
		boolean initOk = true;
		
		if (initRequest != null) {
			
			// With a "configuration" entry present, every key is looked up under that prefix;
			// otherwise the prefix is empty.
			String jsonPrefixKey = initRequest.get("configuration") == null ? "" : "configuration";
			
			// The protocol defaults to "tcp" and is matched case-insensitively, so "udp" and "UDP"
			// both select UDP.
			String syslogType = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "protocol"), "tcp");
			Object netConfig = null;

			if (TYPE_UDP.equalsIgnoreCase(syslogType)) {
				netConfig = new UDPNetSyslogConfig();
			} else if (TYPE_TCP.equalsIgnoreCase(syslogType)) {
				netConfig = new TCPNetSyslogConfig();
			} else {
				// invalid protocol type
				response.addErrorMessage("Syslog type is " + syslogType + ". It should be either " + TYPE_UDP + " or " + TYPE_TCP);
				initOk = false;
			}

			String host = null;
			if (initOk) {
				// The host has no default; without it init fails and no syslog instance is
				// created.
				host = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "host"), null);
				if (host != null) {
					((AbstractNetSyslogConfig) netConfig).setHost(host);
				} else {
					response.addErrorMessage("Syslog host is NULL");
					initOk = false;
				}
			}

			if (initOk) {
				// The current field values serve as defaults, so severity stays 6 and both flags
				// stay false unless configured.
				this.severityLevel = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "serverityLevel"), this.severityLevel);
				this.useLogHost = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "useLogHost"), this.useLogHost);
				this.useEventDate = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, USE_EVENT_DATE_JSON_KEY), this.useEventDate);
				int port = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "port"), 514);
				int facility = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "facility"), 8);
				int maxMessageLength = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, MAX_MESSAGE_LENGTH), 100000);
				boolean sendLocalName = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, SEND_LOCAL_NAME), false);
				boolean sendLocalTime = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, SEND_LOCAL_TIME), false);
				boolean useStructuredData = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, USE_STRUCTURED_DATA), false);
				
				// These three flags default to true and are each applied only when true, so false
				// leaves the syslog4j config's own setting in place.
				boolean notThreaded = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, NOT_THREADED), true);
				boolean isUseNullBacklogWriter = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, IS_USE_NULL_BACKLOG_WRITER), true);
				boolean isThrowExceptionOnWrite = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, IS_THROW_EXCEPTION_ON_WRITE), true);

				((AbstractNetSyslogConfig) netConfig).setPort(port);
				((AbstractNetSyslogConfig) netConfig).setFacility(facility);
				((AbstractNetSyslogConfig) netConfig).setMaxMessageLength(maxMessageLength);
				((AbstractNetSyslogConfig) netConfig).setSendLocalName(sendLocalName);
				((AbstractNetSyslogConfig) netConfig).setSendLocalTimestamp(sendLocalTime);
				((AbstractNetSyslogConfig) netConfig).setUseStructuredData(useStructuredData);
				
				if (notThreaded) {
					((AbstractNetSyslogConfig)netConfig).setThreaded(false);
				}
							
				if (isUseNullBacklogWriter) {
					NullSyslogBackLogHandler nullSyslogBackLogHandler = new NullSyslogBackLogHandler();
					((AbstractNetSyslogConfig)netConfig).setBackLogHandlers(Collections.singletonList(nullSyslogBackLogHandler));
				}

				if (isThrowExceptionOnWrite) {
					((AbstractNetSyslogConfig)netConfig).setThrowExceptionOnWrite(true);
				}

				// With useLogHost, a host name from the "XPLG_META" host entry is kept only when
				// it is non-empty and not "localhost"; otherwise it stays null and preSend or the
				// first message fills it in.
				if (this.useLogHost) {
					String dateFormat = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "syslogDateFormat"), "MMM dd HH:mm:ss ");
					this.syslogDateFormat = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
					String hostName = confHandler.get(PluginsUtil.getConfigurationKey("XPLG_META", "host"), "localhost");
					if (hostName != null && !hostName.isEmpty() && !hostName.equalsIgnoreCase("localhost")) {
						this.forwardingHostName = hostName;
					}
				}

				int numOfThreadsPerKey = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, NUM_OF_THREADS), 1);  
				// Example: with numOfThreads 3 and the counter at 0, 1, 2 and 3, the postfixes are
				// 0, 1, 2 and 0, so forwarders with otherwise equal keys rotate over three shared
				// instances. A value of 0 throws ArithmeticException, and Math.abs keeps the
				// postfix non-negative once the counter wraps negative.
				String counterPostfix = String.valueOf(Math.abs(numOfThreadsCounter++ % numOfThreadsPerKey));

				// The key leaves out message length, local name and time, structured data, backlog
				// and throw settings, so a forwarder whose key matches an existing instance reuses
				// it with the config it was first created with.
				String key = syslogType + "_" + host + "_" + port + "_" + facility + "_" + useLogHost + "_" + notThreaded + "_" + counterPostfix;
				this.syslog = SyslogManager.getInstance().getSyslog(key, (AbstractNetSyslogConfig) netConfig);
				
				if (this.syslog == null) {
					String summary = "syslog type: " + syslogType + ", host: " + host + ", port: " + port;
					response.addErrorMessage("Failed to initialize syslog server for " + summary);
					initOk = false;
				}
			}
		}
		
		// A null request skips every step and still marks the forwarder initialized, with syslog
		// left null.
		this.initialized = initOk;
		
		return response;
	}
	
	public ForwarderInitResponse verify(JSONObject configuration) throws Exception {
		return null;
	}
	
	@Override
	public ForwardPreSendResponse preSend(JSONObject preSendRequest) throws Exception{
		ForwardPreSendResponse forwardPreSendResponse = super.preSend(preSendRequest);
		if(!forwardPreSendResponse.isOK()) {
			return forwardPreSendResponse;
		}
		if(preSendRequest == null) {
			return forwardPreSendResponse;
		}
		
		// PluginsUtil decides the host name from the request, given useLogHost and the current
		// value.
		this.forwardingHostName = PluginsUtil.getForwardingHostName(preSendRequest, this.useLogHost, this.forwardingHostName);
		
		return forwardPreSendResponse;
	}

	@Override
	public ForwardedDataResponse internalForwardData(DataMessage data) throws Exception {
		ForwardedDataResponse response = new ForwardedDataResponse();
		
		if (this.syslog != null) {
			if (data != null) {
				String message = updateMsgWithOriginalHostNameAndTime(data);
				
				// Numbers follow syslog severities, from 0 for emergency to 7 for debug.
				switch (this.severityLevel) {
					case 0:
						this.syslog.emergency(message);
						break;
					case 1:
						this.syslog.alert(message);
						break;
					case 2:
						this.syslog.critical(message);
						break;
					case 3:
						this.syslog.error(message);
						break;
					case 4:
						this.syslog.warn(message);
						break;
					case 5:
						this.syslog.notice(message);
						break;
					case 6:
						this.syslog.info(message);
						break;
					case 7:
						this.syslog.debug(message);
						break;
					default:
						break;
				}
			}
			// A null message also yields OK; only a missing syslog instance gives an error status.
			response.setStatusOk();
		} else {
			response.setStatusError();
		}

		return response;
	}

	@Override
	public boolean close() {
		// The shared syslog instance is left running; SyslogManager.destorySyslog shuts it down by
		// key.
		return true;
	}
	
	protected String updateMsgWithOriginalHostNameAndTime(DataMessage dataMessage) {
		String message = dataMessage.getMessage();
		
		if (this.useLogHost) {
			if (this.forwardingHostName == null) {
				// The local machine name is used when neither init nor preSend supplied a host.
				this.forwardingHostName = PluginsUtil.getLocalName();
			}
			
			Date date = null;
			
			// A positive timestamp, in epoch milliseconds, gives the event time; zero or less
			// falls back to the current time.
			if (dataMessage.getTimestamp() > 0) {
				date = new Date(dataMessage.getTimestamp());
			} else {
				date = new Date();
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append(syslogDateFormat.format(date));
			// syslog pads single-digit days with a space instead of a zero
			int pos = 4;
			if (sb.charAt(pos) == '0') {
				sb.setCharAt(pos, ' ');
			}
			// Example result: "Mar  5 14:03:07 web01 original message".
			sb.append(forwardingHostName).append(' ').append(message);
			message = sb.toString();
		}
		
		return message;
	}
	
	@Override
	public String getName() {
		return "syslog";
	}

	public int getSeverityLevel() {
		return severityLevel;
	}

	public void setSeverityLevel(int severityLevel) {
		this.severityLevel = severityLevel;
	}
	
	public SyslogIF getSyslog() {
		return syslog;
	}

	public void setSyslog(SyslogIF syslog) {
		this.syslog = syslog;
	}
}
