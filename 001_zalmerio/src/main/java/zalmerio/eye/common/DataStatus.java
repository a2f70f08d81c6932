package zalmerio.eye.common;

import java.io.Serializable;

/**
 * The state of a data source: a type (ok, warning, failed) and a message.
 */
public class DataStatus implements Serializable {

	public static final int OK = 0;
	public static final int WARNING = 1;
	public static final int FAILED = 2;

	/**
	 * Fixed at construction, so a status never changes.
	 */
	private final int type;
	private final String message;

	public DataStatus(int type, String message) {
		this.type = type;
		this.message = message;
	}

	public int getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Only FAILED counts; a WARNING status is not failed.
	 */
	public boolean isFailed() {
		return type == FAILED;
	}
}
