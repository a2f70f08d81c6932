/*
 * Settings bean that adds four actions (init, dataTypes, nextEvents and close) to the inherited
 * delegate settings. Each action is held in its own protected field with a plain getter and
 * setter.
 */
package com.zalmerio.plugins.impl.rest.pojo;

import com.zalmerio.plugins.impl.core.rest.pojo.RestDelegateSettings;
import com.zalmerio.plugins.impl.core.rest.pojo.RestDelegateSettingsAction;

public class RestPluginDSSettings extends RestDelegateSettings {
	
	/**
	 * Each action starts as null and stays null until its setter is called, so callers of the
	 * getters must handle a missing action.
	 */
	protected RestDelegateSettingsAction init = null;
	protected RestDelegateSettingsAction dataTypes = null;
	protected RestDelegateSettingsAction nextEvents = null;
	protected RestDelegateSettingsAction close = null;

	public RestDelegateSettingsAction getInit() {
		return init;
	}

	public void setInit(RestDelegateSettingsAction init) {
		this.init = init;
	}

	public RestDelegateSettingsAction getDataTypes() {
		return dataTypes;
	}

	public void setDataTypes(RestDelegateSettingsAction dataTypes) {
		this.dataTypes = dataTypes;
	}

	public RestDelegateSettingsAction getNextEvents() {
		return nextEvents;
	}

	public void setNextEvents(RestDelegateSettingsAction nextEvents) {
		this.nextEvents = nextEvents;
	}

	public RestDelegateSettingsAction getClose() {
		return close;
	}

	public void setClose(RestDelegateSettingsAction close) {
		this.close = close;
	}



}
