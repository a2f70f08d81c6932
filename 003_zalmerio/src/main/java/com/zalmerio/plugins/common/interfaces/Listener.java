/*
 * Contract for subparts that are started and stopped and that pass data to a forwarder.
 */
package com.zalmerio.plugins.common.interfaces;

public interface Listener extends PluginSubpart {

	void setForwarder(PluginDataForwarder forwarder);

	boolean stop();

	boolean isStopped();

	boolean start();

	long getLastTimeAlive();

	void setLogInfo(LogInfoQuery logInfo);
}
