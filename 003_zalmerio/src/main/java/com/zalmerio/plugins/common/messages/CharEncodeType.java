/*
 * Pairs a from string with a to string; MessageTypeInfo holds a list of these pairs.
 */
package com.zalmerio.plugins.common.messages;

public class CharEncodeType {

	private String from;
	private String to;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}
}
