package com.zalmerio.plugins.common.interfaces.forwarders;

import java.util.ArrayList;
import java.util.List;

public class ForwarderInitResponse {

	private boolean initOk = true;
	private final List<String> errorMessages = new ArrayList<>();

	public boolean isInitOk() {
		return initOk;
	}

	public void setInitOk(boolean initOk) {
		this.initOk = initOk;
	}

	/** an error means the forwarder did not initialize */
	public void addErrorMessage(String errorMessage) {
		errorMessages.add(errorMessage);
		initOk = false;
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}
}
