/*
 * Serializable record of the outcome for one synced file: its metadata, an int type code, a serial
 * id and an optional error. The helper methods classify the type for callers.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SyncLogsAbstractFileResult implements Serializable {

	private static final long serialVersionUID = -4548022482924165355L;

	public final static int NONE_TYPE = 0;
	public final static int NEW_TYPE = 1;
	public final static int NOT_CHANGE_TYPE = 2;
	public final static int UPDATE_TYPE = 3;
	public final static int DELETE_TYPE = 4;
	public final static int FAIL_TYPE = 5;
	public final static int CHANGE_TYPE = 6;
	public final static int CHECKSUM_TYPE = 7;
	public final static int COMPLETED_TYPE = 8;
	
	protected SyncLogsFileMeta fileMeta = null;
	protected int type = NONE_TYPE;
	protected long serialId = 1;
	protected String error = null;
	
	/**
	 * FAIL_TYPE and every other code except NONE_TYPE and NOT_CHANGE_TYPE count as changed.
	 */
	public boolean isChanged() {
		return type != NONE_TYPE && type != NOT_CHANGE_TYPE;
	}

	public boolean isError() {
		return type == FAIL_TYPE;
	}

	/**
	 * A file that changed while it was being synced stops processing, just as a failure does.
	 */
	public boolean shouldStop() {
		return type == FAIL_TYPE || type == CHANGE_TYPE;
	}
}
