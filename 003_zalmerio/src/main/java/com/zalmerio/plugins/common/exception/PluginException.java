package com.zalmerio.plugins.common.exception;

/**
 * Checked plugin error that carries an optional detailed message beside the standard one.
 */
public class PluginException extends Exception {

	private static final long serialVersionUID = -7523631186871450372L;
	protected String detailedMsg; 

	public PluginException(String msg, Exception e) {
		super(msg, e);
	}

	public PluginException(String msg) {
		super(msg);
	}

	public String getDetailedMsg() {
		// Falls back to the exception message when no detailed message has been set.
		return detailedMsg != null ? detailedMsg : getMessage();
	}

	public void setDetailedMsg(String detailedMsg) {
		this.detailedMsg = detailedMsg;
	}

}
