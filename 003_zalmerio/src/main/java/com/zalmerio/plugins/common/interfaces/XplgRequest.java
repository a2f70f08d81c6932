package com.zalmerio.plugins.common.interfaces;

import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class XplgRequest {

	private JSONObject params;

	public XplgRequest(JSONObject params) {
		this.params = params;
	}

	public String getParamAsString(String paramName) {
		// Missing or non-string values come back as an empty string.
		return getParamAsString(paramName, "");
	}

	/**
	 * A value that is present but not a String, such as the number 5, also yields the default.
	 */
	public String getParamAsString(String paramName, String defaultValue) {
		String result = defaultValue;
		Object objValue = params.get(paramName);
		if (objValue instanceof String) {
			result = (String) objValue;
		}
		return result;
	}

	public JSONObject getParams() {
		return params;
	}

	/**
	 * Get value of a parameter according to its name
	 * @param paramName
	 */
	public Object getParam(String paramName) {
		return params.get(paramName);
	}
	
	/**
	 * set the new value of a parameter by its name
	 * @param paramName
	 * @param paramValue
	 */
	public void setParam(String paramName, Object paramValue) {
		this.params.put(paramName, paramValue);
	}

	/**
	 * @return the value of the "content" parameter
	 */
	public Object getContent() {
		return params.get("content");
	}
}
