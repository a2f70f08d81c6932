package zalmerio.eye.scheduler;

import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;

/**
 * The job of a scheduled task: runs the task whose id is the job's id
 */
public class ActionJob extends XpoJob {

	private String taskId;

	@Override
	protected void updateJobWithDetails(XpoJobDetails jobDetails) {
		taskId = jobDetails.getId();
	}

	@Override
	public void execute() {
		XpoTask task = XpoTaskManager.getInstance().getXpoTaskById(taskId);
		if (task != null) {
			task.execute();
		}
	}

	@Override
	public void setConfiguration(Element elem) {
	}
}
