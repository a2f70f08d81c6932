package com.zalmerio.plugins.common.interfaces.forwarders;

import org.json.simple.JSONObject;

public class DataMessage {

	private String message;
	private JSONObject jsonMessage;
	private long timestamp;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public JSONObject getJsonMessage() {
		return jsonMessage;
	}

	public void setJsonMessage(JSONObject jsonMessage) {
		this.jsonMessage = jsonMessage;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
