package zalmerio.eye.scheduler;

import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;

/**
 * The job of a scheduled task: runs the task whose id the job's data holds
 */
public class ActionJob extends XpoJob {

	public static final String TASK_ID_KEY = "taskId";

	private String taskId;

	@Override
	protected void updateJobWithDetails(XpoJobDetails jobDetails) {
		// Read before each run, so a changed task id in the job data takes effect on the next run.
		taskId = (String) jobDetails.getXpoJobDataMap().get(TASK_ID_KEY);
	}

	@Override
	public void execute() {
		XpoTask task = XpoTaskManager.getInstance().getXpoTaskById(taskId);
		// An unknown task id makes the run do nothing.
		if (task != null) {
			task.execute();
		}
	}

	@Override
	public void setConfiguration(Element elem) {
	}
}
