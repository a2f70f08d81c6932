/*
 * Holds the settings for a group of simple plugin data sources. When Jackson reads it from JSON,
 * unknown keys are skipped, and each child config is stored in a string-keyed map and fetched by
 * key.
 */
package com.zalmerio.plugins.impl.simpleplugin.pojo.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalmerio.plugins.common.interfaces.datasources.impl.BaseConfig;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MultiPluginConfigObject extends BaseConfig {
	
    protected Map<String, SimplePluginConfigObject> simplePluginConfigs;
    protected List<Map<String, Object>> logTypes;

	public Map<String, SimplePluginConfigObject> getSimplePluginConfigs() {
		return simplePluginConfigs;
	}

	public void setSimplePluginConfigs(Map<String, SimplePluginConfigObject> simplePluginConfigs) {
		this.simplePluginConfigs = simplePluginConfigs;
	}
	
	/**
	 * A plain map lookup: an absent key gives null, and if the map was never set, by setter or
	 * from JSON, the call throws NullPointerException.
	 */
	public SimplePluginConfigObject getSimplePlugin(String simpleDSKey) {
		return simplePluginConfigs.get(simpleDSKey);
	}

	public List<Map<String, Object>> getLogTypes() {
		return logTypes;
	}

	public void setLogTypes(List<Map<String, Object>> logTypes) {
		this.logTypes = logTypes;
	}
	
}
