/*
 * Shared state for plugin subparts. initialize copies the configuration and cache directories from
 * the supplied configuration, gets a logger for the concrete subclass from the service manager,
 * and marks the part initialized. Errors are kept as a single XplgResponse that each
 * setLastErrorMessage call replaces, and subclasses read these fields directly.
 */
package com.zalmerio.plugins.common;

import com.zalmerio.plugins.common.interfaces.PluginSubpart;
import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.XplgResponse;
import com.zalmerio.plugins.common.interfaces.ZalmeRioLogger;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;

public abstract class AbstractSubpart implements PluginSubpart {
	
	protected static final String DEFAULT_CONF_DIR = "/templates/";
	protected static final String FORMS_DIRECTORY = "/forms/";
	protected static final String RESOURCE_PATH = "/resources/";
	protected static final String CACHE_PATH = "/cache";
	protected ServiceManager serviceManager;
	
	protected ZalmeRioLogger log;
	protected String defaultConfPath, cachePath;
	/**
	 * Stays false until initialize runs; the isConnected methods of the subclasses depend on it.
	 */
	protected boolean initialized = false;
	protected XplgResponse lastError;
	
	@Override
	public boolean initialize(ConfigurationDetails confFile, ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
		// getClass returns the runtime subclass, so log entries name the concrete sender or
		// listener rather than this base.
		this.log = serviceManager.getLogger(getClass());
		this.serviceManager = serviceManager;

		this.defaultConfPath = confFile.getConfigurationDir();
		this.cachePath = confFile.getCachePath();
		this.initialized = true;
		
		return true;
	}
	
	@Override
	public boolean isInitialized() {
		return initialized;
	}
	
	@Override
	public String getId() {
		return null;
	}

	@Override
	public XplgResponse getLastErrorMessage() {
		return lastError;
	}
	
	public void setLastErrorMessage(String lastErrorMessage) {
		setLastErrorMessage(lastErrorMessage, null);
	}

	public void setLastErrorMessage(String lastErrorMessage, Exception ex) {
		// Stamps the current time and marks the response invalid; ex may be null, as it is in the
		// one-argument form.
		lastError = new XplgResponse(System.currentTimeMillis(), false, lastErrorMessage, ex);
	}

	@Override
	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

}
