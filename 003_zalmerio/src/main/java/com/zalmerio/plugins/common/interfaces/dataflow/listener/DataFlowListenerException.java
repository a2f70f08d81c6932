/*
 * Checked exception that a data flow listener throws from trigger. Each constructor passes its
 * arguments unchanged to the matching Exception constructor.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.listener;

public class DataFlowListenerException extends Exception {

	private static final long serialVersionUID = -8385500107554207295L;

	public DataFlowListenerException() {
	}

	public DataFlowListenerException(String message) {
		super(message);
	}

	public DataFlowListenerException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataFlowListenerException(Throwable cause) {
		super(cause);
	}

	/**
	 * Lets the caller turn off suppressed exceptions and stack trace capture, as Throwable allows.
	 */
	public DataFlowListenerException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
