/*
 * Holds an HTTP response's status code, body text and header fields; the status is 0 and the rest
 * are null until set.
 */
package com.zalmerio.plugins.common.interfaces.services.http;

import java.util.List;
import java.util.Map;

public class ZalmeRioHttpResponse {

	private int statusCode;
	private String content;
	/**
	 * Maps each header name to its list of values; the map is kept as given, not copied.
	 */
	private Map<String, List<String>> responseHeaderFields;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Map<String, List<String>> getResponseHeaderFields() {
		return responseHeaderFields;
	}

	public void setResponseHeaderFields(Map<String, List<String>> responseHeaderFields) {
		this.responseHeaderFields = responseHeaderFields;
	}
}
