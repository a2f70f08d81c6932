package com.zalmerio.data.util;

public class ForwardedDataResponse {
	public static final int STATUS_NA = 0;
	public static final int STATUS_OK = 1;
	public static final int STATUS_ERROR = 2;

	/*
	 * This field stores the status of the operation which can be one of the following:
	 * 
	 * STATUS_NA Not applicable. The value is yet to be set.
	 * 
	 * STATUS_OK The operation was completed successfully.
	 * 
	 * STATUS_ERROR The operation could not be completed successfully.
	 */
	protected int status;

	/**
	 * A new response starts at STATUS_NA, so isStatusOk and isStatusError are both false until a
	 * status is set.
	 */
	public ForwardedDataResponse() {
		this.status = STATUS_NA;
	}

	/*
	 * Methods
	 */

	public void setStatusOk(boolean status) {
		if (status) {
			setStatusOk();
		} else {
			setStatusError();
		}
	}

	public boolean isStatusOk() {
		return (getStatus() == STATUS_OK);
	}

	public void setStatusOk() {
		setStatus(STATUS_OK);
	}

	public boolean isStatusError() {
		return (getStatus() == STATUS_ERROR);
	}

	public void setStatusError() {
		setStatus(STATUS_ERROR);
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Any int is stored. Values other than the three constants make both status checks false.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	
}
