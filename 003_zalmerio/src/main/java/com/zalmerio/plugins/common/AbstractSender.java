/*
 * Base for senders, adding an id and service manager accessors on top of the initialization and
 * error state inherited from AbstractSubpart.
 */
package com.zalmerio.plugins.common;

import com.zalmerio.plugins.common.interfaces.Sender;
import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.XplgResponse;

public abstract class AbstractSender extends AbstractSubpart implements Sender {

	protected String id;
	protected boolean connected = false;

	/**
	 * Follows the same rule as the listener base: before initialize it stores a last error stamped
	 * 0 and returns the flag, and afterwards it marks and reports connected.
	 */
	public boolean isConnected() {
		if (initialized == false) {
			lastError = new XplgResponse(0, false, "Sender was not initialized ", null);
		} else {
			connected = true;
		}
		return connected;
	}

	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public String getId() {
		return this.id;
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

}
