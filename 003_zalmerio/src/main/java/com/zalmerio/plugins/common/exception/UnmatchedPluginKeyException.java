/*
 * Declared by AbstractPlugin.createInstance; a PluginException subtype with no extra state.
 */
package com.zalmerio.plugins.common.exception;

public class UnmatchedPluginKeyException extends PluginException {

	public UnmatchedPluginKeyException(String msg) {
		super(msg);
	}

	public UnmatchedPluginKeyException(String msg, Exception e) {
		super(msg, e);
	}

}
