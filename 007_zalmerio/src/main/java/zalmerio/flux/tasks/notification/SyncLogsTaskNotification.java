/*
 * Serializable record of one task-level sync event: a required type plus an optional last-sync
 * time, failure reason and task info. isCompleted counts both TASK_COMPLETED and
 * TASK_COMPLETED_WITH_ERROR as completion, which is what lets the service unit flush its buffered
 * file events.
 */
package zalmerio.flux.tasks.notification;

import java.io.Serializable;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@RequiredArgsConstructor
public class SyncLogsTaskNotification implements Serializable{

	private static final long serialVersionUID = -5716260190457640194L;

	@Getter
	@Setter
	@NonNull protected SyncLogsNotificationType type;
	
	@Getter
	@Setter
	protected long lastSynced = -1;
	
	@Getter
	@Setter
	protected String failureReason = null;
	
	@Getter
	@Setter
	protected SyncLogsNotificationTaskInfo taskInfo = null;
	
	public boolean isCompleted() {
		return type == SyncLogsNotificationType.TASK_COMPLETED || type == SyncLogsNotificationType.TASK_COMPLETED_WITH_ERROR;
	}

}
