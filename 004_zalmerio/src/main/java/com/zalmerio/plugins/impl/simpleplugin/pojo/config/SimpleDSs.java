/*
 * Wraps a string-keyed map of simple plugin configs with a lookup by key that returns null for an
 * absent key and throws NullPointerException while the map is unset.
 */
package com.zalmerio.plugins.impl.simpleplugin.pojo.config;

import java.util.Map;

public class SimpleDSs {
	
    protected Map<String, SimplePluginConfigObject> simplePluginConfigs;

	public Map<String, SimplePluginConfigObject> getSimplePluginConfigs() {
		return simplePluginConfigs;
	}

	public void setSimplePluginConfigs(Map<String, SimplePluginConfigObject> simplePluginConfigs) {
		this.simplePluginConfigs = simplePluginConfigs;
	}
	
	public SimplePluginConfigObject getSimplePlugin(String simpleDSKey) {
		return simplePluginConfigs.get(simpleDSKey);
	}
 
}
