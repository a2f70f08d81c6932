package zalmerio.middleware.bl.manager.administration.Tasks;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;

/** Turns a task into its list model. */
public interface XpoTaskModelConverter {

	/**
	 * Gives the row the task list shows for one task.
	 */
	TaskModel convert(XpoTask xpoTask);
}
