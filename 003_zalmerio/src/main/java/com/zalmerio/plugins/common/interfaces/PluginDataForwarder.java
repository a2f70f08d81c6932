package com.zalmerio.plugins.common.interfaces;

/**
 * Receiver of listener output. AbstractListener.forward passes its result back unchanged.
 */
public interface PluginDataForwarder {

	/**
	 * Forwards data received by a listener.
	 * 
	 * @param logsMessage the data to forward
	 * @return whether forwarding succeeded
	 */
	boolean forwardData(PluginDataForwarderMessage logsMessage);
}
