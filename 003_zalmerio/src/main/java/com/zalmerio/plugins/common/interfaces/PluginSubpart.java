/*
 * Lifecycle contract for senders and listeners: initialize with configuration and a service
 * manager, connect, close, verify a connection, answer data requests and report the last error.
 */
package com.zalmerio.plugins.common.interfaces;

import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;

public interface PluginSubpart {

	boolean isConnected();

	boolean connect();

	boolean close();

	boolean initialize(ConfigurationDetails confFile, ServiceManager serviceManager);

	boolean isInitialized();

	String getId();

	XplgResponse getLastErrorMessage();

	void setServiceManager(ServiceManager serviceManager);

	DataRequestResponse sendDataRequest(DataRequest dataRequest) throws Exception;

	boolean verifyConnection(ConfigurationDetails conf);


}
