/*
 * Config object that keeps its settings both as the plugin-specific settings type and in the base
 * class's settings field.
 */
package com.zalmerio.plugins.impl.rest.pojo;

import com.zalmerio.plugins.impl.core.rest.pojo.RestDelegateConfigObject;

public class RestPluginDSConfigObject extends RestDelegateConfigObject {
	
	protected RestPluginDSSettings pluginDSSettings = null;

	public RestPluginDSSettings getPluginDSSettings() {
		return pluginDSSettings;
	}

	/**
	 * The same object goes into both fields, so the typed getter and the inherited settings field
	 * stay in step.
	 */
	public void setSettings(RestPluginDSSettings settings) {
		this.pluginDSSettings = settings;
		this.settings = settings;
	}

}
