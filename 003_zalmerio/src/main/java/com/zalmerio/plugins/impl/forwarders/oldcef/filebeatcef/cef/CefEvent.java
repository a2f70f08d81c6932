package com.zalmerio.plugins.impl.forwarders.oldcef.filebeatcef.cef;

import com.zalmerio.plugins.impl.forwarders.oldcef.filebeatcef.SyslogExtensionEvent;

import java.util.Map;

/**
 * The CEF event the Filebeat-CEF forwarder fills from a log record (the data-flow CEF event, under the names this
 * forwarder uses).
 */
public class CefEvent extends com.zalmerio.plugins.impl.dataflow.transformers.cef.CefEvent implements SyslogExtensionEvent {

	/**
	 * The spellings with "t" delegate to addExtension and getExtensions, so both names reach the
	 * same extensions.
	 */
	public void addExtention(String key, String value) {
		addExtension(key, value);
	}

	public Map<String, String> getExtentions() {
		return getExtensions();
	}
}
