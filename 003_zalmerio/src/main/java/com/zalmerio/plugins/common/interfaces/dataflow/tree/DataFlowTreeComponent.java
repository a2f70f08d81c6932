/*
 * Node in a tree of data flow components. Each node wraps one component and holds an ordered list
 * of child nodes, which can be replaced as a whole or extended one child at a time.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.tree;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponent;

import java.util.List;

public interface DataFlowTreeComponent {

	public DataFlowComponent getDataFlowComponent();
	
	public List<DataFlowTreeComponent> getChildDataFlowTreeComponents();
	
	public void setChildDataFlowTreeComponents( List<DataFlowTreeComponent> childDataFlowTreeComponent );
	
	public void addChildDataFlowTreeComponent( DataFlowTreeComponent childDataFlowTreeComponent );
	
}
