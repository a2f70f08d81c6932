/*
 * Base for security subparts that records whether initialization succeeded and keeps the latest
 * error as an XplgResponse. The connect, close, request and verification methods return false or
 * null unless a subclass overrides them. isConnected depends on the initialized flag that
 * initialize sets.
 */
package com.zalmerio.plugins.common.interfaces.security.interfaces;

import com.zalmerio.plugins.common.AbstractSubpart;
import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.DataRequestResponse;
import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.XplgResponse;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;

public abstract class AbstractXPLGSecurity extends AbstractSubpart implements XPLGSecurity {

	protected XplgResponse lastError;

	protected String id;

	protected boolean connected = false;




	@Override
	public boolean initialize(ConfigurationDetails confFile, ServiceManager serviceManager)
	{
		boolean result = super.initialize(confFile, serviceManager);
		// initialized is inherited; copying the parent's result here is what later lets
		// isConnected report a connection.
		initialized = result;

		return result;

	}



	public XplgResponse getLastErrorMessage() {
		return lastError;
	}

	public void setLastErrorMessage(Exception ex) {
		// ex must be non-null, because its message is read before delegating.
		setLastErrorMessage(ex.getMessage(), ex);
	}
	
	public void setLastErrorMessage(String lastErrorMessage, Exception ex) {
		// Stamped with the current wall-clock time; each call replaces the previous error.
		this.lastError = new XplgResponse(System.currentTimeMillis(), false, lastErrorMessage, ex);
	}

	public boolean isConnected() {

		// Before initialization this records an error with timestamp 0 and returns connected
		// unchanged. After initialization the flag is set true and stays true, since nothing here
		// clears it.
		if (!this.initialized) {
			lastError = new XplgResponse(0, false, "Sender was not initialized ", null);

		} else {
			this.connected = true;
		}

		return this.connected;
	}


	public boolean isInitialized() {
		return initialized;
	}


	public String getId() {
		return id;
	}

	protected void setId(String id) {
		this.id = id;
	}


	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	@Override
	public boolean connect() {
		return false;
	}


	@Override
	public boolean close() {
		return false;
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
