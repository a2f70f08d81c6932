/*
 * Asks for a data flow listener to be unregistered, with optional trigger types. It adds no state
 * of its own, and every constructor passes straight to DataFlowListenerRequest.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.listener;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowTriggerType;

import java.util.Collection;

public class DataFlowRemoveListenerRequest extends DataFlowListenerRequest {

	public DataFlowRemoveListenerRequest() {
		
	}
	
	/**
	 * Trigger types stay null with this constructor.
	 */
	public DataFlowRemoveListenerRequest( DataFlowListener listener ) {
		super( listener );
	}
	
	public DataFlowRemoveListenerRequest( DataFlowListener listener, Collection<DataFlowTriggerType> triggerTypes ) {
		super( listener, triggerTypes );
	}
	
	/**
	 * The varargs array is stored as a fixed-size list backed by that array.
	 */
	public DataFlowRemoveListenerRequest( DataFlowListener listener, DataFlowTriggerType ... triggerTypes ) {
		super( listener, triggerTypes );
	}
	
}
