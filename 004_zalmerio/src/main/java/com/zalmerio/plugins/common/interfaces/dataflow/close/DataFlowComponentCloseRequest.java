/*
 * Carries the data-flow context handed to a component when it is closed; the context can be
 * replaced after construction through the setter.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.close;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;

public class DataFlowComponentCloseRequest {

	protected DataFlowContext dataFlowContext;

	public DataFlowComponentCloseRequest(DataFlowContext dataFlowContext) {
		this.dataFlowContext = dataFlowContext;
	}

	public DataFlowContext getDataFlowContext() {
		return dataFlowContext;
	}

	public void setDataFlowContext(DataFlowContext dataFlowContext) {
		this.dataFlowContext = dataFlowContext;
	}

}
