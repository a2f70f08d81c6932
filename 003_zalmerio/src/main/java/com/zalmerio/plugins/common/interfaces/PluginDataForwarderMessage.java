/*
 * Holds one forwarded message with its timestamp, host, application and extra info. Every field is
 * final and set only by the constructor, so an instance cannot change after it is created.
 */
package com.zalmerio.plugins.common.interfaces;

public class PluginDataForwarderMessage {

	private final long timestamp;
	private final String host;
	private final String application;
	private final String extraInfo;
	private final String message;

	public PluginDataForwarderMessage(long timestamp, String host, String application, String extraInfo, String message) {
		this.timestamp = timestamp;
		this.host = host;
		this.application = application;
		this.extraInfo = extraInfo;
		this.message = message;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getHost() {
		return host;
	}

	public String getApplication() {
		return application;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public String getMessage() {
		return message;
	}
}
