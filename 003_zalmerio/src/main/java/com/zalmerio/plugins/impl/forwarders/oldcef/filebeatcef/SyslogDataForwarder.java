/*
 * Forwards each data message as a syslog line over UDP or TCP, using a client configured once in
 * init and shared through SyslogManager under a key built from the settings. init must run before
 * forwarding: it validates protocol and host, builds the network config, gets the client, and
 * reads optional replacement rules from a nested "advanced" JSON string. internalForwardData then
 * prepends a timestamp and host when the client sends neither itself, applies the regex or literal
 * replacement, and sends at the configured severity. The static counter is shared by every
 * instance.
 */
package com.zalmerio.plugins.impl.forwarders.oldcef.filebeatcef;

import com.zalmerio.plugins.common.interfaces.forwarders.AbstractDataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardedDataResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;
import com.zalmerio.plugins.common.util.PluginsUtil;
import com.zalmerio.plugins.impl.forwarders.syslog.SyslogManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.productivity.java.syslog4j.SyslogIF;
import org.productivity.java.syslog4j.impl.net.AbstractNetSyslogConfig;
import org.productivity.java.syslog4j.impl.net.tcp.TCPNetSyslogConfig;
import org.productivity.java.syslog4j.impl.net.udp.UDPNetSyslogConfig;
import org.productivity.java.syslog4j.util.SyslogUtility;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.forwarders.LogRecordDataMessage;

/**
 * Syslog forwarder whose settings come from the init request JSON; the setters only change fields
 * and do not rebuild the client.
 */
public class SyslogDataForwarder extends AbstractDataForwarder {

	public static final String SYSLOG_TYPE_JSON_KEY = "protocol";
	public static final String HOST_JSON_KEY = "host";
	public static final String PORT_JSON_KEY = "port";
	public static final String FACILITY_JSON_KEY = "facility";
	public static final String SERVERITY_LEVEL_JSON_KEY = "serverityLevel";
	public static final String REPLACE_ALL = "replaceAll";
	public static final String REPLACE = "replace";
	public static final String REPLACE_WITH = "replaceWith";
	public static final String ADVANCED = "advanced";
	public static final String NOT_THREADED_JSON_KEY = "notThreaded";


	public static final String TYPE_TCP = "TCP";
	public static final String TYPE_UDP = "UDP";

	protected String syslogType;
	protected String host;
	/**
	 * Defaults used until init reads the configuration: port 514, facility 8, severity 6 (the info
	 * level in the switch below).
	 */
	protected int port = 514;
	protected int facility = 8;
	protected int severityLevel = 6;

	protected JSONObject advancedObj;
	protected Pattern replaceAllPattern = null;
	protected String replaceStr = null;
	protected String replaceWith = null;

	protected SyslogIF syslog = null;

	/**
	 * Static, so every forwarder instance in the JVM advances the same counter when it picks a key
	 * suffix.
	 */
	protected static int counter = 0;

	/**
	 * True by default, which turns off threaded sending in the syslog config unless the
	 * configuration sets it to false.
	 */
	protected boolean notThreaded = true;
	
	public static final String USE_EVENT_DATE_JSON_KEY = "useEventDate";
	public static final String USE_LOG_HOST_JSON_KEY = "useLogHost";
	public static final String LBM_ID_JSON_KEY = "lbmId";
	
	protected SimpleDateFormat syslogDateFormat = null;
	protected String localname = null;
	protected boolean useLogHost = false;
	protected boolean useEventDate = false;

	@Override
	public ForwarderInitResponse init(JSONObject initRequest) throws Exception {
		ForwarderInitResponse response = new ForwarderInitResponse();

		boolean initOk = true;
		this.initRequest = initRequest;
		if (initRequest != null) {
			this.configuration = initRequest;
			if (this.configuration != null) {
				syslogType = getJsonConfigurationValue(configuration, SYSLOG_TYPE_JSON_KEY, null);
				// Only the exact upper-case strings "UDP" and "TCP" are accepted; any other value
				// or a missing one stops the rest of init.
				if (syslogType == null || (!syslogType.equals(TYPE_UDP) && !syslogType.equals(TYPE_TCP))) {
					response.addErrorMessage("Syslog type is " + syslogType + ". It should be either " + TYPE_UDP + " or " + TYPE_TCP);
					initOk = false;
				}

				if (initOk) {
					this.host = getJsonConfigurationValue(configuration, HOST_JSON_KEY, null);
					if (this.host == null) {
						response.addErrorMessage("Syslog host is NULL");
						initOk = false;
					}

				}
				if (initOk) {
					// Defaults are Long because json-simple reads integer numbers as Long; the
					// cast narrows them to int.
					port = (int) getJsonConfigurationValue(configuration, PORT_JSON_KEY, 514L);
					facility = (int) getJsonConfigurationValue(configuration, FACILITY_JSON_KEY, 8L);
					// A configured facility of -1 falls back to the default 8.
					if (facility == -1) {
						facility = 8;
					}
					severityLevel = (int) getJsonConfigurationValue(configuration, SERVERITY_LEVEL_JSON_KEY, 6L);
					
					
					new UDPNetSyslogConfig(host);
					AbstractNetSyslogConfig config;
					if (syslogType.equals(TYPE_UDP)) {
						config = new UDPNetSyslogConfig(host);
					} else {
						config = new TCPNetSyslogConfig(host);
					}
					config.setPort(port);
					config.setFacility(facility);
					// Allows messages up to 100000 characters.
					config.setMaxMessageLength(100000);
					
					useEventDate = getJsonConfigurationValue(configuration, USE_EVENT_DATE_JSON_KEY, useEventDate);
					useLogHost = getJsonConfigurationValue(configuration, USE_LOG_HOST_JSON_KEY, useLogHost);
					if (useLogHost) {
						JSONObject xplgMeta = (JSONObject)initRequest.get("XPLG_META");
						String cachedHostForLog = xplgMeta == null ? null : (String)xplgMeta.get(HOST_JSON_KEY);
						// The host from the XPLG_META object is used only when it is non-empty and
						// not "localhost" in any letter case; otherwise the machine's local name
						// is used.
						if (cachedHostForLog != null && (cachedHostForLog.length() > 0) && !cachedHostForLog.equalsIgnoreCase("localhost")) {
							localname = cachedHostForLog;
						}
						if (localname == null) {
							localname = SyslogUtility.getLocalName();
							
						}
					}
					notThreaded = getJsonConfigurationValue(configuration, NOT_THREADED_JSON_KEY, notThreaded);
					if (notThreaded) {
						config.setThreaded(false);
					}
					// Must run after useLogHost is read, because configureSyslog reads that field.
					configureSyslog(config);
					
					int numOfThreadsPerKey = 1;
					
					// spread forwarders with the same settings over numbered syslog instances
					String key = getKey();
					// With one slot per key the suffix is always "_0": counter 0 gives suffix 0,
					// becomes 1, equals the slot count and resets to 0.
					if (numOfThreadsPerKey > 0) {
						key = key + "_" + (counter++ % numOfThreadsPerKey);
						if (counter == numOfThreadsPerKey) {
							counter = 0;
						}
					}
					// Forwarders whose settings produce the same key ask SyslogManager with the
					// same key; a null client fails init.
					this.syslog = SyslogManager.getInstance().getSyslog(key, config);
					if (this.syslog == null) {
						response.addErrorMessage("Failed to initialize syslog server for " + getSummary());
						initOk = false;
					}
				}

				if (initOk) {
					try {
						if (configuration != null) {
							String advancedValue = getJsonConfigurationValue(configuration, ADVANCED, null);
							if (PluginsUtil.isNotEmpty(advancedValue)) {
								advancedValue = advancedValue.trim();
								if (advancedValue.length() > 0) {
									JSONParser jsonParser = new JSONParser();
									advancedObj = (JSONObject)jsonParser.parse(advancedValue);
								}
							}
						}
					} catch (Exception ex) {
						response.addErrorMessage("Could not parse advanced object" + ex.getMessage());
						initOk = false;
					}
					// The trailing space in the pattern lets the host name follow the timestamp
					// directly.
					syslogDateFormat = new SimpleDateFormat("MMM dd HH:mm:ss ", Locale.ENGLISH);
					
					if (advancedObj != null) {
						try {
							String replaceAllStr = getJsonConfigurationValue(advancedObj, REPLACE_ALL, null);
							if (PluginsUtil.isNotEmpty(replaceAllStr)) {
								try {
									// An invalid regex only records an error message;
									// initialization continues with no pattern.
									replaceAllPattern = Pattern.compile(replaceAllStr);
								} catch (Exception ex) {
									response.addErrorMessage("Could not compile ReplaceAll pattern " + ex.getMessage());
								}
							}
							String replaceStr = getJsonConfigurationValue(advancedObj, REPLACE, null);
							if (PluginsUtil.isNotEmpty(replaceStr)) {
								this.replaceStr = replaceStr;
							}
							String replaceWith = getJsonConfigurationValue(advancedObj, REPLACE_WITH, null);
							// A missing or empty replacement means matched text is removed.
							if (PluginsUtil.isEmpty(replaceWith)) {
								replaceWith = "";
							}
							this.replaceWith = replaceWith;

						} catch (Exception ex) {
							response.addErrorMessage("Could not parse Replace/ReplaceAll/ReplaceWith " + ex.getMessage());
							initOk = false;
						}
					}


				}
			}
		}
        initialized = true;
		return response;
	}

	@Override
	public ForwarderInitResponse verify(JSONObject configuration) throws Exception {
		return null;
	}

	@Override
	public String getName() {
		return "syslog";
	}

	protected String getSummary() {
		return "syslog type: " + getSyslogType() + ", host: " + getHost() + ", port: " + getPort();
	}

	protected String getKey() {
		return syslogType + "_" + host + "_" + port + "_" + facility + "_" + useLogHost + "_" + notThreaded;
	}



	@Override
	public boolean close() {
		return true;

	}

	
	@Override
	protected ForwardedDataResponse internalForwardData(DataMessage data) throws Exception {
		ForwardedDataResponse response = new ForwardedDataResponse();

		if (syslog != null) {
			// The timestamp and host prefix is added first, so the replacement rules below also
			// apply to it.
			addDateAndHostToMessageIfNeeded(data);
			String message = data.getMessage();
			if (message != null) {
				// When a regex is configured, the literal replace string is ignored.
				if (replaceAllPattern != null) {
					message = replaceAllPattern.matcher(message).replaceAll(replaceWith);
				} else {
					if (this.replaceStr != null) {
						message = message.replace(replaceStr, replaceWith);
					}
				}
				// Severities 0 to 7 map to the standard syslog levels; any other value sends
				// nothing, yet the response below is still OK. A null message is also skipped with
				// an OK status.
				switch (severityLevel) {
				case 0:
					syslog.emergency(message);
					break;
				case 1:
					syslog.alert(message);
					break;
				case 2:
					syslog.critical(message);
					break;
				case 3:
					syslog.error(message);
					break;
				case 4:
					syslog.warn(message);
					break;
				case 5:
					syslog.notice(message);
					break;
				case 6:
					syslog.info(message);
					break;
				case 7:
					syslog.debug(message);
					break;
				}

			}
			response.setStatusOk();
		} else {
			response.setStatusError();
		}

		return response;
	}
	
    public String getSyslogType() {
		return syslogType;
	}


	public void setSyslogType(String syslogType) {
		this.syslogType = syslogType;
	}


	public String getHost() {
		return host;
	}


	public void setHost(String host) {
		this.host = host;
	}


	public int getPort() {
		return port;
	}


	public void setPort(int port) {
		this.port = port;
	}


	public int getFacility() {
		return facility;
	}


	public void setFacility(int facility) {
		this.facility = facility;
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

    /**
     * With useLogHost the client sends no local name, structured data or timestamp, so
     * addDateAndHostToMessageIfNeeded writes its own prefix.
     */
    protected void configureSyslog(AbstractNetSyslogConfig syslogConfig) {
		if (useLogHost) {
			syslogConfig.setSendLocalName(false);
			syslogConfig.setUseStructuredData(false);
			syslogConfig.setSendLocalTimestamp(false);
		}
	}

	protected void addDateAndHostToMessageIfNeeded(DataMessage data) {
		// Runs only when the client adds neither structured data nor its own timestamp.
		if (!syslog.getConfig().isUseStructuredData() && !syslog.getConfig().isSendLocalTimestamp()) {

			String syslogMessage = data.getMessage();
			Date recDate = null;
			if (data instanceof LogRecordDataMessage) {
				Record rec = ((LogRecordDataMessage) data).getRecord();
				// Uses the record's date when the message carries a record; otherwise the current
				// time is used.
				if (rec != null) {
					recDate = new Date(rec.getRecordDate());
				}
			}
			if (recDate == null) {
				recDate = new Date();
			}

			// Falls back to the local machine name and keeps it for later messages.
			if (localname == null) {
				localname = SyslogUtility.getLocalName();
			}
			String host = localname;
			String date = syslogDateFormat.format(recDate);
			StringBuilder builder = new StringBuilder();
			// Index 4 is the first day digit, since the English month abbreviation and its space
			// take four characters: "Mar 05 14:03:07 " becomes "Mar  5 14:03:07 ".
			int pos = 4;
			builder.append(date);
			// syslog timestamps pad single-digit days with a space instead of a zero
			if (builder.charAt(pos) == '0') {
				builder.setCharAt(pos, ' ');
			}
			builder.append(host).append(' ');
			builder.append(syslogMessage);
			syslogMessage = builder.toString();

			data.setMessage(syslogMessage);

		}
	}
}
