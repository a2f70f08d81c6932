package com.zalmerio.plugins.common.interfaces.forwarders;

public class ForwardPreSendResponse {

	private boolean ok = true;

	public boolean isOK() {
		return ok;
	}

	public void setOK(boolean ok) {
		this.ok = ok;
	}
}
