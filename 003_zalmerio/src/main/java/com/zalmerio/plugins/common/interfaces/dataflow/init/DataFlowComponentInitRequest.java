/*
 * Holds what a data flow component is given when it initializes: a context and a JSON
 * configuration. Both stay mutable through setters and may be null when a shorter constructor is
 * used.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.init;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;

import org.json.simple.JSONObject;

public class DataFlowComponentInitRequest {

	protected DataFlowContext context;
	
	protected JSONObject conf;
	
	public DataFlowComponentInitRequest() {
	}
	
	/**
	 * The context stays null here; setContext can supply it later.
	 */
	public DataFlowComponentInitRequest(JSONObject conf) {
		this.conf = conf;
	}
	
	public DataFlowComponentInitRequest(DataFlowContext context, JSONObject conf) {
		
		this.context = context;
		this.conf = conf;
		
	}

	public DataFlowContext getContext() {
		return context;
	}

	public void setContext(DataFlowContext context) {
		this.context = context;
	}

	public JSONObject getConf() {
		return conf;
	}

	public void setConf(JSONObject conf) {
		this.conf = conf;
	}
}
