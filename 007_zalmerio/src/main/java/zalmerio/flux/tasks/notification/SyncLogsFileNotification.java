/*
 * Serializable record of one file event in a log sync. It carries the required notification type
 * and the source and target paths. It can also carry file metadata, a failure reason and details
 * of the task involved.
 */
package zalmerio.flux.tasks.notification;

import java.io.Serializable;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@RequiredArgsConstructor
public class SyncLogsFileNotification implements Serializable {
	private final static long serialVersionUID = -6416901551978433839L;

	//Used values
	@NonNull
	protected SyncLogsNotificationType type;
	protected String sourcePath;
	protected String targetPath;

	//Optional values
	protected long lastModified = -1;
	/**
	 * -1 marks an unset time or size, and null marks an unset reason or task info.
	 */
	protected long size = -1;
	protected long lastSynced = -1;
	protected String failureReason = null;
	protected SyncLogsNotificationTaskInfo taskInfo = null;
}
