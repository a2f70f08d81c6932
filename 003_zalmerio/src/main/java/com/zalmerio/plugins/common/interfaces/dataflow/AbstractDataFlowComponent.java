/*
 * Base for flow components. init takes an optional id from the JSON configuration, and close does
 * nothing. cloneEvent lets a subclass adjust the request through updateCloneRequest and then
 * delegates to the context's event cloner. Without a cloner, the response carries the original
 * event as both original and clone, so callers get the same object back. The connection methods
 * report false or null, so these components never act as connected subparts.
 */
package com.zalmerio.plugins.common.interfaces.dataflow;

import com.zalmerio.plugins.common.AbstractSubpart;
import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.DataRequestResponse;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowComponentCloneRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowComponentCloneResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.close.DataFlowComponentCloseRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.close.DataFlowComponentCloseResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.LoggingLevel;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;

import org.json.simple.JSONObject;

public abstract class AbstractDataFlowComponent extends AbstractSubpart implements DataFlowComponent{

	protected String name;
	protected String id;
	
	@Override
	public String getId() {
		return id;
	}
	@Override
	public void setId(String id) {
		this.id = id;
	}
	
	@Override
	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
		 // initRequest must not be null. An id entry replaces the current id only when present; a
		 // missing id keeps the existing one.
		 JSONObject conf = initRequest.getConf();
		 if (conf != null) {
			 String id = (String)conf.get("id");
			 if (id != null) {
				 setId(id);
			 }
		 }
		 return DataFlowComponentInitResponse.ok();
	}
	
	@Override
	public DataFlowComponentCloseResponse close(DataFlowComponentCloseRequest closeRequest) {
		return DataFlowComponentCloseResponse.OK;
	}
	
	/**
	 * Hook called just before the cloner runs; the default leaves the request unchanged.
	 */
	protected void updateCloneRequest(DataFlowComponentCloneRequest request) {
		//Allow derived classes to update the clone request...
	}

	@Override
	public DataFlowComponentCloneResponse cloneEvent(DataFlowComponentCloneRequest request) {
		if (request == null) {
			// A null request gives a null response. AbstractDataFlow reads the response directly,
			// and it always builds a new request before calling.
			return null;
		}
		DataFlowContext context = request.getContext();
		if (context != null && context.getEventCloner() != null) {
			 updateCloneRequest(request); //Allow derived classes to update the clone request
			return context.getEventCloner().cloneEvent(request);
		}
		
		return new DataFlowComponentCloneResponse(request.getOrigEvent(), request.getOrigEvent());
		
	}
	
	/**
	 * The message is dropped silently when there is no context or logging context.
	 */
	protected void log(String message, LoggingLevel level, Throwable t, DataFlowContext context) {
		if (context != null && context.getLoggingContext() != null) {
			context.getLoggingContext().log(message, level, t);
		}
	}
	@Override
	public boolean isConnected() {
		//DataFlowComponents are not connected by default...
		return false;
	}
	@Override
	public boolean connect() {
		return false;
	}
	@Override
	public boolean close() {
		return false;
	}
	@Override
	public DataRequestResponse sendDataRequest(DataRequest request) throws Exception {
		return null;
	}
	@Override
	public boolean verifyConnection(ConfigurationDetails confFile) {
		return false;
	}
	
}
