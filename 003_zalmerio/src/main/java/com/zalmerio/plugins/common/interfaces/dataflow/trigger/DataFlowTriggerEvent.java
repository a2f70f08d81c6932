/*
 * What a listener receives when a trigger fires: the trigger type, the content it carries, and the
 * source that fired it.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.trigger;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowTriggerType;

public interface DataFlowTriggerEvent {

	public DataFlowTriggerType getTriggerType();
	
	public DataFlowTriggerContent getContent();
	
	public DataFlowTriggerSource getSource();
	
}
