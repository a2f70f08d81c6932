/*
 * Contract for a plugin's template configuration path and UI properties.
 */
package com.zalmerio.plugins.common.interfaces;

public interface Plugin {

	String getTemplateConfPath();

	UIProperties getUiProperties();

	void setTemplateConfPath(String confPath);
}
