/*
 * Result record for plugin operations, holding a timestamp, a validity flag, a message and an
 * optional exception. It can be changed through updateMessage and the setters.
 */
package com.zalmerio.plugins.common.interfaces;

import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;

public final class XplgResponse {

	private long timestamp;
	private boolean isValid;
	private String message = "";
	private Exception error;

	public XplgResponse() {
		// Leaves the timestamp at 0, the message empty and the error null.
		this.isValid = false;
	}

	public XplgResponse(long timestamp, boolean isValid, String message, Exception error) {
		this.timestamp = timestamp;
		this.isValid = isValid;
		this.message = message;
		this.error = error;
	}

	public XplgResponse(ZalmeRioHttpResponse zalmeRioHttpResponse) {
		timestamp = System.currentTimeMillis();
		// Only 2xx statuses count as valid, so 204 is valid while 301 and 404 are not. The error
		// stays null either way.
		isValid = (zalmeRioHttpResponse.getStatusCode() >= 200 && zalmeRioHttpResponse.getStatusCode() < 300);
		message = zalmeRioHttpResponse.getContent();
	}

	public void updateMessage(String message, boolean validState) {
		this.isValid = validState;
		this.message = message;
		if (!validState) {
			// An invalid update wraps the message in a new Exception, while a valid update keeps
			// whatever error was set before.
			this.error = new Exception(message);
		}
	}

	public void updateMessage(String message, boolean validState, Exception e) {
		this.isValid = validState;
		this.message = message;
		this.error = e;
	}

	public void updateMessage(String message, boolean validState, Exception e, long timestamp) {
		this.isValid = validState;
		this.message = message;
		this.error = e;
		this.timestamp = timestamp;
	}


	public boolean getValidation() {
		return isValid;
	}

	public String getMessage() {
		return message;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Exception getError() {
		return error;
	}

	public void setValid(boolean valid) {
		this.isValid = valid;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "XplgResponse [timestamp=" + timestamp + ", isValid=" + isValid + ", message=" + message
				+ (error != null ? ", error=" + error : "") + "]";
	}

}
