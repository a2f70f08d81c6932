/*
 * Turns a yes/no accept test into a flow response. Accepted events continue to the child
 * components, and rejected ones stop the branch.
 */
package com.zalmerio.plugins.common.interfaces.dataflow;

import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;

public abstract class FilterDataFlowComponent extends AbstractDataFlowComponent{
	public abstract boolean accept(DataFlowApplyRequest request);

	@Override
	public DataFlowApplyResponse apply(DataFlowApplyRequest request) {
		DataFlowApplyResponse dataFlowApplyResponse = new DataFlowApplyResponse();
		dataFlowApplyResponse.setShouldClone(false);
		boolean isAccepted = this.accept(request);
		if (isAccepted) {
			// Passes on the request's own event, so on acceptance the children receive exactly
			// what the filter saw.
			dataFlowApplyResponse = DataFlowApplyResponse.continueWithoutCloning(request.getEvent());
		} else {
			dataFlowApplyResponse = DataFlowApplyResponse.stop();
		}
		
		return dataFlowApplyResponse;
	}
	
	@Override
	public DataFlowComponentType getType() {
		return DataFlowComponentType.filter;
	}
}
