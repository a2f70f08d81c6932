/*
 * Contract for one step of a flow. Its type decides how AbstractDataFlow treats it: transform
 * components receive a cloned event when cloning is on. The status and event that apply returns
 * decide whether child components run.
 */
package com.zalmerio.plugins.common.interfaces.dataflow;

import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowComponentCloneRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowComponentCloneResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.close.DataFlowComponentCloseRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.close.DataFlowComponentCloseResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;

public interface DataFlowComponent {
	public String getId();

	public void setId(String id);
	
	public String getName();
	
	public DataFlowComponentType getType();
	/**
	 * A Continue response with a non-null event makes the flow pass that event to the children.
	 */
	public DataFlowApplyResponse apply(DataFlowApplyRequest request);
	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest);
	
	public DataFlowComponentCloseResponse close(DataFlowComponentCloseRequest closeRequest);
	
	/**
	 * The flow calls this only for transform components.
	 */
	public DataFlowComponentCloneResponse cloneEvent(DataFlowComponentCloneRequest request);
}
