/*
 * Pairs a data string with a read timestamp, which stays 0 until it is set.
 */
package com.zalmerio.plugins.common.interfaces.datasources.interfaces;

public class DataResult {

	private String data;
	private long readTimestamp;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public long getReadTimestamp() {
		return readTimestamp;
	}

	public void setReadTimestamp(long readTimestamp) {
		this.readTimestamp = readTimestamp;
	}
}
