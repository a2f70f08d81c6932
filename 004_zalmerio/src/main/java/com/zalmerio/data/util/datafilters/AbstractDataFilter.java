/*
 * Base class for data filters. It stores the same init request, configuration and initialized flag
 * as the forwarder base, and offers String, long and double readers for JSON configuration values.
 * Unlike the forwarder base, it has no boolean reader and no commit method. Each reader falls back
 * to the given default only when the key is missing or maps to null.
 */
package com.zalmerio.data.util.datafilters;

import org.json.simple.JSONObject;

public abstract class AbstractDataFilter implements DataFilter {
	public static final String CONFIGURATION_JSON_KEY = "configuration";
	public static final String MESSAGE_JSON_KEY = "message";
	
	protected JSONObject initRequest = null;
	protected JSONObject configuration = null;
	protected boolean initialized = false;

	public String getJsonConfigurationValue(JSONObject configuration, String key, String defaultValue) throws Exception {
		String result = (String) configuration.get(key);

		if (result == null && defaultValue != null) {
			result = defaultValue;
		}

		return result;
	}
	
	public long getJsonConfigurationValue(JSONObject configuration, String key, long defaultValue) throws Exception {
		Object result;

		result = configuration.get(key);

		if (result == null) {
			return defaultValue;
		}

		// A Long is returned as is and a string like "10" is parsed; any other type, such as a
		// Double, throws.
		if (result instanceof Long) {
			return (Long) result;
		} else if (result instanceof String) {
			return Long.parseLong((String) result);
		} else {
			throw new Exception("Value of " + key + " is not of type long");
		}
	}
	
	public double getJsonConfigurationValue(JSONObject configuration, String key, double defaultValue) throws Exception {
		Object result;

		result = configuration.get(key);

		if (result == null) {
			return defaultValue;
		}

		// A Long 7 becomes 7.0 and "2.5" parses to 2.5; a Boolean value throws.
		if (result instanceof Number) {
			return ((Number) result).doubleValue();
		} else if (result instanceof String) {
			return Double.parseDouble((String) result);
		} else {
			throw new Exception("Value of " + key + " is not of type double");
		}
	}
	


	public JSONObject getInitRequest() {
		return initRequest;
	}



	public void setInitRequest(JSONObject initRequest) {
		this.initRequest = initRequest;
	}



	public JSONObject getConfiguration() {
		return configuration;
	}



	public void setConfiguration(JSONObject configuration) {
		this.configuration = configuration;
	}



	public boolean isInitialized() {
		return initialized;
	}



	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
	
}
