/*
 * Holds the default REST base that RestPluginDelegate uses when the form data has no
 * pluginRestBase, together with a pluginAuth value kept as a raw JSON tree.
 */
package com.zalmerio.plugins.impl.core.rest.pojo;

import com.fasterxml.jackson.databind.JsonNode;

public class RestDelegateSettings {

	protected String restBase;
	protected JsonNode pluginAuth;

	public String getRestBase() {
		return restBase;
	}

	public void setRestBase(String restBase) {
		this.restBase = restBase;
	}

	public JsonNode getPluginAuth() {
		return pluginAuth;
	}

	public void setPluginAuth(JsonNode pluginAuth) {
		this.pluginAuth = pluginAuth;
	}

}
