/*
 * Contract for an event passed along a data flow: JSON metadata and data, a result of any type,
 * and a clone that may throw CloneNotSupportedException.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.event;

import org.json.simple.JSONObject;

public interface DataFlowEvent extends Cloneable{
	
	public JSONObject getMeta();
	
	public void setMeta(JSONObject meta);
	
	public JSONObject getData();
	
	public void setData(JSONObject data);
	
	public Object getResult();
	
	public void setResult(Object result);
	
	public DataFlowEvent clone() throws CloneNotSupportedException;

}
