/*
 * Task filter that accepts exactly the tasks whose getType() equals the sync-logs type; a task
 * whose type is null makes it throw NullPointerException.
 */
package zalmerio.eye.automation.tasks.logssync;

import lombok.NoArgsConstructor;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

@NoArgsConstructor
public class SyncLogsTaskFilter implements TaskFilter {

	
	public boolean isAccepted(XpoTask task) {
		return task.getType().equals(SyncLogsTask.TYPE_SYNC_LOGS);
	}
}
