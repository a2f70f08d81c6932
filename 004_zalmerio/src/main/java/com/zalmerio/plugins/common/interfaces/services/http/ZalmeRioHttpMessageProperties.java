/*
 * Describes one outgoing HTTP call: URL, call type, body and content type, query parameters,
 * headers, timeouts, secure-connection parameters, charset and response line separator. A new
 * instance starts with an empty JSON object body, two empty maps, both timeouts at -1 and
 * JSON_OBJECT content. It also reads the preferred HTTP service from the global configuration.
 * Setters assign values without checks, so keeping the fields consistent is up to the caller.
 */
package com.zalmerio.plugins.common.interfaces.services.http;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

import zalmerio.config.Configuration;

public class ZalmeRioHttpMessageProperties {
	private String                      baseUrl;
	private CallType                    callType;
	/**
	 * Typed as Object so any body can be set; the default empty JSONObject matches the JSON_OBJECT
	 * default content type.
	 */
	private Object                      messageBody                        = new JSONObject();
	/**
	 * Each instance gets its own HashMap, so entries added through the getters are not shared with
	 * other instances.
	 */
	private Map<String, String>         params                             = new HashMap<String, String>();
	private Map<String, String>         headerProperties                   = new HashMap<String, String>();
	/**
	 * Both timeouts start at -1, and the setters keep any value given without a range check.
	 */
	private int                         connectTimeout                     = -1;
	private int                         readTimeout                        = -1;
	private BodyContentType             bodyContentType                    = BodyContentType.JSON_OBJECT;
	private boolean                     skipConnect                        = false;
	private boolean                     ignoreEmptyHeaders;
	private boolean                     ignoreEmptyParams;
	private ZalmeRioHttpSecureConnectionParams zalmeRioHttpSecureConnectionParams   = null;
	/**
	 * Read on every construction from the Configuration singleton under plugins.service.http.impl,
	 * with "urlConnection" as the fallback. Configuration must be ready before any instance is
	 * built, and a later property change only affects instances created after it.
	 */
	private String preferredHttpService              = Configuration.getInstance().getPropertiesManager().getProperty("plugins.service.http.impl", "urlConnection");
	/**
	 * charset and responseLineSeparator start null and get no default here.
	 */
	private String                      charset                            = null;
	private String                      responseLineSeparator                            = null;

	@Override
	public String toString() {
		// Only the first eight fields appear here. skipConnect, the two ignore flags, the secure
		// parameters, the preferred service, charset and line separator are left out of logged
		// output.
		return "ZalmeRioHttpMessageProperties{" +
				"baseUrl='" + baseUrl + '\'' +
				", callType=" + callType +
				", messageBody=" + messageBody +
				", params=" + params +
				", headerProperties=" + headerProperties +
				", connectTimeout=" + connectTimeout +
				", readTimeout=" + readTimeout +
				", bodyContentType=" + bodyContentType +
				'}';
	}

	public BodyContentType getBodyContentType() {
		return bodyContentType;
	}

	public void setBodyContentType(BodyContentType bodyContentType) {
		this.bodyContentType = bodyContentType;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public CallType getCallType() {
		return callType;
	}

	public void setCallType(CallType callType) {
		this.callType = callType;
	}

	public Object getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(Object messageBody) {
		this.messageBody = messageBody;
	}

	/**
	 * Returns the live map, not a copy; edits made through it change this message.
	 */
	public Map<String, String> getParams() {
		return params;
	}

	/**
	 * Stores the given reference; passing null replaces the default empty map with null.
	 */
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public Map<String, String> getHeaderProperties() {
		return headerProperties;
	}

	public void setHeaderProperties(Map<String, String> headerProperties) {
		this.headerProperties = headerProperties;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public boolean isSkipConnect() {
		return skipConnect;
	}

	public void setSkipConnect(boolean skipConnect) {
		this.skipConnect = skipConnect;
	}

	public boolean isIgnoreEmptyHeaders() {
		return ignoreEmptyHeaders;
	}

	public void setIgnoreEmptyHeaders(boolean ignoreEmptyHeaders) {
		this.ignoreEmptyHeaders = ignoreEmptyHeaders;
	}

	public boolean isIgnoreEmptyParams() {
		return ignoreEmptyParams;
	}

	public void setIgnoreEmptyParams(boolean ignoreEmptyParams) {
		this.ignoreEmptyParams = ignoreEmptyParams;
	}

	public ZalmeRioHttpSecureConnectionParams getZalmeRioHttpSecureConnectionParams() {
		return zalmeRioHttpSecureConnectionParams;
	}

	public void setZalmeRioHttpSecureConnectionParams(ZalmeRioHttpSecureConnectionParams zalmeRioHttpSecureConnectionParams) {
		this.zalmeRioHttpSecureConnectionParams = zalmeRioHttpSecureConnectionParams;
	}

	public String getPreferredHttpService() {
		return preferredHttpService;
	}

	public void setPreferredHttpService(String preferredHttpService) {
		this.preferredHttpService = preferredHttpService;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getResponseLineSeparator() {
		return responseLineSeparator;
	}

	public void setResponseLineSeparator(String responseLineSeparator) {
		this.responseLineSeparator = responseLineSeparator;
	}
}
