/*
 * Shared state for requests to add or remove a listener: the listener, plus the trigger types the
 * request covers. Both subclasses only forward to these constructors and add nothing more.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.listener;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowTriggerType;

import java.util.Arrays;
import java.util.Collection;

public abstract class DataFlowListenerRequest {
	
	protected DataFlowListener listener;
	
	/**
	 * Stays null when no trigger types are given, which differs from the empty list that an empty
	 * varargs call produces.
	 */
	protected Collection<DataFlowTriggerType> triggerTypes;

	public DataFlowListenerRequest() {
		
	}
	
	/**
	 * Assigns the field directly, while the two-argument constructors go through the setters; an
	 * overridden setter in a subclass therefore runs only on those paths.
	 */
	public DataFlowListenerRequest( DataFlowListener listener ) {
		
		this.listener = listener;
		
	}
	
	public DataFlowListenerRequest( DataFlowListener listener, Collection<DataFlowTriggerType> triggerTypes ) {
		
		setListener( listener );
		setTriggerTypes( triggerTypes );
		
	}

	public DataFlowListenerRequest( DataFlowListener listener, DataFlowTriggerType ... triggerTypes ) {
		
		setListener( listener );
		setTriggerTypes( triggerTypes );
		
	}
	
	public DataFlowListener getListener() {
		return listener;
	}

	public void setListener(DataFlowListener listener) {
		this.listener = listener;
	}

	public Collection<DataFlowTriggerType> getTriggerTypes() {
		return triggerTypes;
	}

	/**
	 * Arrays.asList gives a fixed-size list backed by the array, so add or remove on it throws
	 * UnsupportedOperationException. A call with no arguments stores an empty list, and an
	 * explicit null array makes Arrays.asList throw NullPointerException.
	 */
	public void setTriggerTypes( DataFlowTriggerType ... triggerTypes ) {
		setTriggerTypes( Arrays.asList( triggerTypes ) );
	}
	
	public void setTriggerTypes(Collection<DataFlowTriggerType> triggerTypes) {
		this.triggerTypes = triggerTypes;
	}
	
}
