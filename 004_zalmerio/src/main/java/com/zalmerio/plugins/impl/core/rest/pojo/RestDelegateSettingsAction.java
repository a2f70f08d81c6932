package com.zalmerio.plugins.impl.core.rest.pojo;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * one REST call of a delegate: the url (absolute or relative to the rest base), its headers, parameters and body.
 */
public class RestDelegateSettingsAction {

	protected String url;
	/**
	 * Null when the action gives no headers or parameters.
	 */
	protected Map<String, String> headers;
	protected Map<String, String> parameters;
	/**
	 * Kept as a JsonNode, so any JSON shape in the body is held as read.
	 */
	protected JsonNode body;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public JsonNode getBody() {
		return body;
	}

	public void setBody(JsonNode body) {
		this.body = body;
	}

}
