/*
 * Runs an event through a forest of tree components. Each root is applied in list order, a
 * component's Continue result is passed down to its children, and a DataFlowMultiEvent is fanned
 * out so each child sees each contained event. Whether to clone is asked of the context's event
 * cloner once and cached in cloningStatus for all later calls. When cloning is on, transform
 * components get a cloned event, and the request's original event is restored after each
 * component. init requires a configuration, and close forwards only to the root components.
 */
package com.zalmerio.plugins.common.interfaces.dataflow;

import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyStatus;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowComponentCloneRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowComponentCloneResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowEventCloner;
import com.zalmerio.plugins.common.interfaces.dataflow.close.DataFlowComponentCloseRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.close.DataFlowComponentCloseResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowMultiEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.tree.DataFlowTreeComponent;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public abstract class AbstractDataFlow implements DataFlow{

	/**
	 * Root components in apply order. This is null until the first add or set, and apply stops at
	 * once while it is null.
	 */
	protected List<DataFlowTreeComponent> dataFlowTreeComponents;
	protected JSONObject configuration;
	protected String id;
	protected String name;
	/**
	 * Stays notInitialized until an apply sees a context with an event cloner. After that it is
	 * fixed for the life of this flow.
	 */
	protected CloningStatus cloningStatus = CloningStatus.notInitialized;
	
	@Override
	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
		// A missing request or configuration leaves the stored configuration unchanged and reports
		// failure.
		if (initRequest == null || initRequest.getConf() == null) {
			return DataFlowComponentInitResponse.notOk();
		} 
		this.setJsonConf(initRequest.getConf());
		return DataFlowComponentInitResponse.ok();
	}
	
	@Override
	public DataFlowComponentCloseResponse close(DataFlowComponentCloseRequest closeRequest) {
		// Only root components are closed here; children reached through
		// getChildDataFlowTreeComponents are not visited.
		if (dataFlowTreeComponents != null) {
			for (DataFlowTreeComponent dataFlowTreeComponent : dataFlowTreeComponents) {
				DataFlowComponent dataFlowComponent = dataFlowTreeComponent.getDataFlowComponent();
				if (dataFlowComponent != null) {
					dataFlowComponent.close(closeRequest);
				}
			}
		}
		return DataFlowComponentCloseResponse.OK;
	}
	
	@Override
	public void setJsonConf(JSONObject conf) {
		configuration = conf;
	}
	
	@Override
	public JSONObject getJsonConf() {
		return configuration;
	}
	
	protected enum CloningStatus {
		needed, notNeeded, notInitialized
	};

	@Override
	public DataFlowApplyResponse apply(DataFlowApplyRequest request) throws Exception {
		if (dataFlowTreeComponents == null) {
			return DataFlowApplyResponse.stop();
		}
		
		DataFlowContext context = request.getContext();
		// Without a context or cloner, the status stays notInitialized and cloning is off for this
		// call; a later call with a cloner still decides it.
		if (cloningStatus == CloningStatus.notInitialized && context != null && context.getEventCloner() != null) {
			DataFlowEventCloner eventCloner = context.getEventCloner();
			boolean cloneNeeded = eventCloner.isCloneNeeded(this);
			cloningStatus = cloneNeeded ? CloningStatus.needed : CloningStatus.notNeeded;
		}
		
		boolean shouldClone = cloningStatus == CloningStatus.needed;
		// Written onto the caller's request, so each root's apply reads the same flag.
		request.setShouldClone(shouldClone);
		
		// The result is the event from the last root; earlier roots' results are discarded. An
		// empty list finishes with a null event.
		DataFlowEvent lastEvent = null;
		for (DataFlowTreeComponent dataFlowTreeComponent : dataFlowTreeComponents) {
			lastEvent = apply(dataFlowTreeComponent, request);
		}
		return DataFlowApplyResponse.finished(lastEvent);
	}
	
	/**
	 * Applies one component and then its children recursively. Returns the event from the last
	 * child branch, or the original event if nothing replaced it.
	 */
	protected DataFlowEvent apply(DataFlowTreeComponent dataFlowTreeComponent, DataFlowApplyRequest request) {
		DataFlowEvent origEvent =  request.getEvent();
		if (dataFlowTreeComponent == null) {
			return origEvent;
		}
		
		DataFlowComponent dataFlowComponent =  dataFlowTreeComponent.getDataFlowComponent();
		if (dataFlowComponent == null) {
			return origEvent;
		}
		
		DataFlowEvent lastEvent = origEvent;
		
		// Transform components work on a cloned event when cloning is required
		if (request.isShouldClone() && dataFlowComponent.getType() == DataFlowComponentType.transform) {
			DataFlowComponentCloneResponse dataFlowComponentCloneResponse = dataFlowComponent.cloneEvent(new DataFlowComponentCloneRequest(origEvent, request.getContext()));
			DataFlowEvent clonedEvent= dataFlowComponentCloneResponse.getClonedEvent();
			request.setEvent(clonedEvent);
		}
		
		DataFlowApplyResponse applyResponse = dataFlowComponent.apply(request);
		// Puts the original back, so the shared request is not left holding this component's clone
		// when the next sibling root runs.
		request.setEvent(origEvent);
		// Children run only on Continue with a non-null event. Any other outcome ends this branch.
		if (applyResponse.getApplyStatus() == DataFlowApplyStatus.Continue && applyResponse.getEvent() != null) {
			if (dataFlowTreeComponent.getChildDataFlowTreeComponents() != null) {
				for (DataFlowTreeComponent childDataFlowTreeComponent : dataFlowTreeComponent.getChildDataFlowTreeComponents()) {
					DataFlowEvent event = applyResponse.getEvent();
					// Example: a multi-event holding three events under two children gives six
					// child applies, and lastEvent ends as the second child's result for the third
					// event.
					if (event instanceof DataFlowMultiEvent) {
						List<DataFlowEvent> events = ((DataFlowMultiEvent)event).getEvents();
						if (events != null) {
							for (DataFlowEvent childEvent : events) {
								lastEvent = apply(request, childDataFlowTreeComponent, childEvent, applyResponse);
							}
						}
						
					} else {
						lastEvent = apply(request, childDataFlowTreeComponent, event, applyResponse);
					}
				}
			}
		}
		
		// A Finished status overrides whatever the children returned with this component's own
		// event.
		if (applyResponse.getApplyStatus() == DataFlowApplyStatus.Finished) {
			lastEvent = applyResponse.getEvent();
		}
		
		return lastEvent;
	}

	/**
	 * Builds a fresh request for each child event, so siblings don't overwrite one another's
	 * event. Cloning continues only while both the parent request and this component's response
	 * allow it.
	 */
	private DataFlowEvent apply(DataFlowApplyRequest request,
			DataFlowTreeComponent childDataFlowTreeComponent, DataFlowEvent dataFlowEvent, DataFlowApplyResponse applyResponse) {
		DataFlowApplyRequest childRequest = new DataFlowApplyRequest();
		childRequest.setEvent(dataFlowEvent);
		childRequest.setContext(request.getContext());
		childRequest.setShouldClone(request.isShouldClone() && applyResponse.isShouldClone());
		DataFlowEvent lastEvent = apply(childDataFlowTreeComponent, childRequest);
		return lastEvent;
	}
	
	@Override
	public void addFlowTreeComponent(DataFlowTreeComponent dataFlowTreeComponent){
		// The list is created on first add, so adding a component keeps apply from stopping on a
		// null list.
		if (dataFlowTreeComponents == null) {
			dataFlowTreeComponents = new ArrayList<DataFlowTreeComponent>();
		}
		
		dataFlowTreeComponents.add(dataFlowTreeComponent);
	}
	 
	@Override
	public List<DataFlowTreeComponent> getFlowTreeComponents(){
		return dataFlowTreeComponents;
	}
	 
	@Override
	public void setFlowTreeComponents(List<DataFlowTreeComponent> dataFlowTreeComponents){
		this.dataFlowTreeComponents = dataFlowTreeComponents;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

}
