/*
 * Contract for a flow that holds a list of tree components, applies a request through them, and
 * carries an id, a name and a JSON configuration. AbstractDataFlow implements every method: init
 * stores the configuration, and close is forwarded to the root components.
 */
package com.zalmerio.plugins.common.interfaces.dataflow;

import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.close.DataFlowComponentCloseRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.close.DataFlowComponentCloseResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.tree.DataFlowTreeComponent;

import java.util.List;

import org.json.simple.JSONObject;

public interface DataFlow {
	
	/**
	 * Unlike a component's apply, this may throw checked exceptions.
	 */
	public DataFlowApplyResponse apply(DataFlowApplyRequest request) throws Exception;
	 
	public void addFlowTreeComponent(DataFlowTreeComponent dataFlowTreeComponent);
	 
	public List<DataFlowTreeComponent> getFlowTreeComponents();
	 
	/**
	 * Replaces the whole component list; AbstractDataFlow keeps the given list instance.
	 */
	public void setFlowTreeComponents(List<DataFlowTreeComponent> dataFlowTreeComponents);
	
	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest);
	public DataFlowComponentCloseResponse close(DataFlowComponentCloseRequest closeRequest);
	public String getId();
	public void setId(String id);
	public String getName();
	public void setName(String name);
	public JSONObject getJsonConf();
	public void setJsonConf(JSONObject conf);
}
