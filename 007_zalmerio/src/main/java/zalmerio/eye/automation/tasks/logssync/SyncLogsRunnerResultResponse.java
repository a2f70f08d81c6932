/*
 * Serializable result holder that collects per-file sync results in a lazily created list,
 * alongside completion, error and timing fields.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SyncLogsRunnerResultResponse implements Serializable {

	private static final long serialVersionUID = 6260838546199575663L;

	protected List<SyncLogsFileResult> resultsList = null;
	protected boolean complete = false;
	protected String error = null;
	
	protected long timestamp = -1;
	
	protected long completedSerialId = -1;

	/**
	 * Clears only the list and the complete flag; error, timestamp and completedSerialId keep
	 * their values.
	 */
	public void reset() {
		complete = false;
		resultsList = null;
	}
	
	public void addSyncLogsFileResult(SyncLogsFileResult result) {
		if (resultsList == null) {
			resultsList = new ArrayList<SyncLogsFileResult>();
		}
		
		resultsList.add(result);
	}
	
}
