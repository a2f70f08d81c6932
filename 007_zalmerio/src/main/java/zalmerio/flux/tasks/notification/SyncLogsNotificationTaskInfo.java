/*
 * Serializable details of the task behind a log sync notification: a required task name and an
 * optional host, target key and target repository path, each null until set.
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
public class SyncLogsNotificationTaskInfo implements Serializable{
	private final static long serialVersionUID = 507740262032678843L;

	/**
	 * Lombok makes the constructor and the setter reject a null name.
	 */
	@NonNull
	protected String taskName;

	protected String hostName = null;
	protected String targetKey = null;
	protected String targetRepositoryPath = null;
}
