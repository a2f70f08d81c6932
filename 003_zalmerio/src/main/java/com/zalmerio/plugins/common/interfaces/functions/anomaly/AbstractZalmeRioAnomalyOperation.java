/*
 * Base anomaly operation whose connection lifecycle reports connected and successful.
 * verifyConnection reports false, sendDataRequest returns null and updateParameters ignores its
 * input; subclasses supply createFunction and getName.
 */
package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import com.zalmerio.plugins.common.AbstractSubpart;
import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.DataRequestResponse;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;

public abstract class AbstractZalmeRioAnomalyOperation extends AbstractSubpart implements ZalmeRioAnomalyOperation{
	@Override
	public void updateParameters(String parameters) throws Exception {
		
	}
	@Override
	public boolean isConnected() {
		return true;
	}
	@Override
	public boolean connect() {
		return true;
	}
	@Override
	public boolean close() {
		return true;
	}
	@Override
	public DataRequestResponse sendDataRequest(DataRequest request) throws Exception {
		return null;
	}
	@Override
	public boolean verifyConnection(ConfigurationDetails confFile) {
		return false;
	}	
}
