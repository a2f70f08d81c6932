/*
 * Callback that receives a trigger event; an implementation reports failure by throwing
 * DataFlowListenerException.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.listener;

import com.zalmerio.plugins.common.interfaces.dataflow.trigger.DataFlowTriggerEvent;

public interface DataFlowListener {

	public void trigger( DataFlowTriggerEvent triggerEvent ) throws DataFlowListenerException;
	
}
