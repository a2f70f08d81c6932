/*
 * List-backed tree node that wraps one data flow component and collects its child nodes.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.tree;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponent;

import java.util.ArrayList;
import java.util.List;

public class DefaultDataFlowTreeComponent implements DataFlowTreeComponent {

	protected DataFlowComponent dataFlowComponent;
	
	/**
	 * Null until a child is added or a list is set, so a leaf that was never given children
	 * returns null rather than an empty list.
	 */
	protected List<DataFlowTreeComponent> childDataFlowTreeComponents;
	
	public DefaultDataFlowTreeComponent( DataFlowComponent dataFlowComponent ) {
		
		this.dataFlowComponent = dataFlowComponent;
		
	}
	
	@Override
	public DataFlowComponent getDataFlowComponent() {
		return dataFlowComponent;
	}
	
	@Override
	public List<DataFlowTreeComponent> getChildDataFlowTreeComponents() {
		return childDataFlowTreeComponents;
	}
	
	/**
	 * Keeps the caller's list itself. Later adds go into that list, so a fixed-size or
	 * unmodifiable list makes addChildDataFlowTreeComponent throw.
	 */
	@Override
	public void setChildDataFlowTreeComponents(List<DataFlowTreeComponent> childDataFlowTreeComponents) {
		this.childDataFlowTreeComponents = childDataFlowTreeComponents;
	}
	
	@Override
	public void addChildDataFlowTreeComponent(DataFlowTreeComponent childDataFlowTreeComponent) {
		
		// Creates the list on the first add, so a node that never gets children allocates none.
		if ( childDataFlowTreeComponents == null ) {
			
			childDataFlowTreeComponents = new ArrayList<>();
			
		}
		
		childDataFlowTreeComponents.add( childDataFlowTreeComponent );
		
	}
	
}
