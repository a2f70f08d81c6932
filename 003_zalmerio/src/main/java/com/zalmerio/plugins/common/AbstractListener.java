/*
 * Base for listeners that pass each received message to a PluginDataForwarder, on top of the
 * initialization and last-error state from AbstractSubpart. The stop flag is only recorded here,
 * and subclasses read it through isStopped.
 */
package com.zalmerio.plugins.common;

import com.zalmerio.plugins.common.interfaces.Listener;
import com.zalmerio.plugins.common.interfaces.PluginDataForwarder;
import com.zalmerio.plugins.common.interfaces.PluginDataForwarderMessage;
import com.zalmerio.plugins.common.interfaces.XplgResponse;

public abstract class AbstractListener extends AbstractSubpart implements Listener {

	protected static final String TIMESTAMP_COLUMN_NAME = "timestamp";
	protected static final String HOST_COLUMN_NAME = "Host";
	protected static final String APPLICATION_NAME_COLUMN_NAME = "Application Name";
	protected static final String EXTRA_INFO_COLUMN_NAME = "Extra Info";
	protected static final String MESSAGE_COLUMN_NAME = "Message";
	
	protected boolean shutdown;
	protected boolean connected;
	protected PluginDataForwarder forwarder;

	/**
	 * Reports connected only after initialize has run. Before that it records a last error stamped
	 * 0 and returns the current flag, which stays true once set.
	 */
	public boolean isConnected() {
		if (initialized == false) {
			lastError = new XplgResponse(0, false, "Sender was not initialized ", null);
		} else {
			connected = true;
		}
		return connected;
	}

	public boolean isStopped() {
		return shutdown;
	}

	public boolean stop() {
		shutdown = true;
		return shutdown;
	}

	public void setForwarder(PluginDataForwarder forwarder) {
		this.forwarder = forwarder;
	}

	public boolean forward(PluginDataForwarderMessage message) {
		// setForwarder must be called first, or this call meets a null forwarder.
		return forwarder.forwardData(message);
	}

}
