/*
 * Reports whether a data flow component initialized, with static factories for the success and
 * failure outcomes.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.init;

public class DataFlowComponentInitResponse {

	/**
	 * Starts as false, so a response built with the no-argument constructor reads as a failure
	 * until setOK(true) is called.
	 */
	protected boolean isOK;
	
	public boolean isOK() {
		return isOK;
	}

	public void setOK(boolean OK) {
		isOK = OK;
	}

	public static DataFlowComponentInitResponse ok() {
		
		DataFlowComponentInitResponse okResponse = new DataFlowComponentInitResponse();
		okResponse.setOK(true);
		return okResponse;
		
	}
	
	public static DataFlowComponentInitResponse notOk() {
		
		DataFlowComponentInitResponse okResponse = new DataFlowComponentInitResponse();
		okResponse.setOK(false);
		return okResponse;
		
	}
	
}
