/*
 * Checked exception thrown by the cloud client and log adapter interfaces.
 */
package com.zalmerio.cloud.common;

public class CloudException extends Exception {

	private static final long serialVersionUID = 6241291316475469498L;

	public CloudException() {
		super();
	}

	/**
	 * @param message
	 */
	public CloudException(String message) {
		super(message);
	}

	/**
	 * @param message
	 * @param e
	 */
	public CloudException(String message, Exception e) {
		// The cause must be an Exception, not any Throwable.
		super(message, e);
	}

}
