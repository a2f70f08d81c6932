/*
 * Bundles several data flow events into one list so they can travel as a single event. Its own
 * single-event accessors keep no state: the getters return null and the setters do nothing.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.event;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class DataFlowMultiEvent implements DataFlowEvent {

	protected List<DataFlowEvent> events;
	
	public List<DataFlowEvent> getEvents() {
		return events;
	}

	public void addEvent(DataFlowEvent event) {
		
		// The list is created on the first add, so getEvents returns null until addEvent or
		// setEvents is called.
		if ( events == null ) {
			
			events = new ArrayList<>();
			
		}
		
		events.add( event );
		
	}
	
	/**
	 * Keeps the caller's list itself, so later addEvent calls append to that same list.
	 */
	public void setEvents(List<DataFlowEvent> events) {
		this.events = events;
	}

	@Override
	public JSONObject getMeta() {
		return null;
	}

	@Override
	public void setMeta(JSONObject meta) {
		
	}

	@Override
	public JSONObject getData() {
		return null;
	}

	@Override
	public void setData(JSONObject data) {
		
	}

	@Override
	public Object getResult() {
		
		return null;
		
	}

	@Override
	public void setResult(Object result) {
		
	}

	@Override
	public DataFlowEvent clone() throws CloneNotSupportedException {
		return null;
	}

}
