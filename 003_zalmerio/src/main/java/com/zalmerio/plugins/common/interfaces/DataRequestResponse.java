/*
 * Holds the outcome of a data request: a status flag, an error message, whether a body is present,
 * and a result of type T. A new instance starts with both flags false and both references null
 * until they are set.
 */
package com.zalmerio.plugins.common.interfaces;

public class DataRequestResponse<T> {

	private boolean status;
	private String errorMessage;
	private boolean containBody;
	private T result;

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isContainBody() {
		return containBody;
	}

	public void setContainBody(boolean containBody) {
		this.containBody = containBody;
	}

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}
}
