/*
 * Base for plugins that hold a template configuration path and UI properties and build their
 * subparts by a type key.
 */
package com.zalmerio.plugins.common;

import com.zalmerio.plugins.common.exception.UnmatchedPluginKeyException;
import com.zalmerio.plugins.common.interfaces.InstanceCreator;
import com.zalmerio.plugins.common.interfaces.Plugin;
import com.zalmerio.plugins.common.interfaces.PluginSubpart;
import com.zalmerio.plugins.common.interfaces.UIProperties;

public abstract class AbstractPlugin implements Plugin {

	protected String actualConfPath;
	protected UIProperties uiProperties;

	@Override
	public String getTemplateConfPath() {
		return actualConfPath;
	}

	public UIProperties getUiProperties() {
		return uiProperties;
	}

	public void setTemplateConfPath(String actualConfPath) {
		this.actualConfPath = actualConfPath;
	}

	/**
	 * Subclasses map idType to a new subpart and are declared to throw
	 * UnmatchedPluginKeyException. The annotation keeps this method visible to reflection at
	 * runtime.
	 */
	@InstanceCreator
	public abstract PluginSubpart createInstance(String idType) throws UnmatchedPluginKeyException;

}
