/*
 * Asks for a data flow listener to be registered, with optional trigger types. It adds no state of
 * its own, and every constructor passes straight to DataFlowListenerRequest.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.listener;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowTriggerType;

import java.util.Collection;

public class DataFlowAddListenerRequest extends DataFlowListenerRequest { 

	public DataFlowAddListenerRequest() {
		
	}
	
	/**
	 * Trigger types stay null with this constructor.
	 */
	public DataFlowAddListenerRequest( DataFlowListener listener ) {
		super( listener );
	}
	
	public DataFlowAddListenerRequest( DataFlowListener listener, Collection<DataFlowTriggerType> triggerTypes ) {
		super( listener, triggerTypes );
	}
	
	/**
	 * The varargs array is stored as a fixed-size list backed by that array.
	 */
	public DataFlowAddListenerRequest( DataFlowListener listener, DataFlowTriggerType ... triggerTypes ) {
		super( listener, triggerTypes );
	}
	
}
