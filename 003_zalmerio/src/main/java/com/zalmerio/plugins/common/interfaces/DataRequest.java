/*
 * Pairs a string key with an untyped body; the no-argument constructor leaves both null for
 * filling through the setters.
 */
package com.zalmerio.plugins.common.interfaces;

public class DataRequest {

	private String key;
	private Object body;

	public DataRequest() {
	}

	public DataRequest(String key, Object body) {
		this.key = key;
		this.body = body;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}
}
