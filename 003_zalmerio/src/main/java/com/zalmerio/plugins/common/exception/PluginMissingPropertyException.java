/*
 * Subtype of PluginException that adds no state, so it can be caught apart from other plugin
 * errors.
 */
package com.zalmerio.plugins.common.exception;

public class PluginMissingPropertyException extends PluginException {

	public PluginMissingPropertyException(String msg, Exception e) {
		super(msg, e);
	}

	public PluginMissingPropertyException(String msg) {
		super(msg);
	}

}
