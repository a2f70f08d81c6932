/*
 * Builds flow components from JSON configuration and identifies itself by name.
 */
package com.zalmerio.plugins.common.interfaces.dataflow;

import org.json.simple.JSONObject;

public interface DataFlowComponentFactory {
	
	public DataFlowComponent createDataFlowComponent(JSONObject conf);
	public String getName();
	
	
}
