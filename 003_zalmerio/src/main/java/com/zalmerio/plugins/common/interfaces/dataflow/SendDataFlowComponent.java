/*
 * Marks components as the send type for the flow.
 */
package com.zalmerio.plugins.common.interfaces.dataflow;

public abstract class SendDataFlowComponent extends AbstractDataFlowComponent{
	
	@Override
	public DataFlowComponentType getType() {
		return DataFlowComponentType.send;
	}
}
