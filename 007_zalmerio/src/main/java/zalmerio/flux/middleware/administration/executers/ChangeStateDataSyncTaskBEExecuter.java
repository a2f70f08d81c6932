/*
 * Suspends or reactivates the schedules of data sync tasks by id and returns models of the tasks
 * it changed. Callers set the id array and the target state through the setters before execution.
 * If the flag is never set it stays false, so tasks are suspended.
 */
package zalmerio.flux.middleware.administration.executers;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;
import zalmerio.middleware.bl.manager.administration.Tasks.TasksHelper;
import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;

public class ChangeStateDataSyncTaskBEExecuter extends BEExecuter
{
	private String[] dataSyncTaskIds;
	private boolean schedulerShouldBeActive;


	@Override
	protected Object executeProcess() throws Exception
	{

		// A null or empty id array is rejected before any task is touched.
		if(dataSyncTaskIds==null || dataSyncTaskIds.length==0)
		{
			throw new MiddlewareIllegalArgumentException("Could not toggle task state: task id is empty");
		}
		List<XpoTask> xpoTasks= new ArrayList<>();
		for (String dataSyncTaskId : dataSyncTaskIds)
		{
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();

			XpoTask task = taskmgr.getXpoTaskById(dataSyncTaskId);
			// A null lookup result also fails this check, so unknown ids and tasks of other types
			// both reach the error log below.
			if(task instanceof SyncLogsTask)
			{
				XpoScheduledOperation schedOp = task.getSchedOp();
				// A sync task without a scheduled operation is skipped with no log entry and is
				// left out of the result.
				if(schedOp!=null)
				{
					// state 1 is active, state 2 is suspended
					if(schedulerShouldBeActive)
					{
						schedOp.setActive();
						task.setState(1);
					}
					else
					{
						schedOp.setSuspend();
						task.setState(2);
					}
					// The changed task is saved under the caller's user context; a repeated id is
					// processed and listed twice.
					taskmgr.addXpoTask(task, getUserContext());
					xpoTasks.add(task);
				}
			}
			else
			{
				log.error("no task with this id was found with id = " + dataSyncTaskId);
			}
		}
		TasksHelper helper = new TasksHelper();
		List<TaskModel> list = helper.buildModel(getUserContext(), xpoTasks);
		return list;

	}
	@Override
	public AuditMessage getAuditMessage()
	{
		return null;
	}

	public void setDataSyncTaskIds(String[] dataSyncTaskIds)
	{
		this.dataSyncTaskIds = dataSyncTaskIds;
	}

	public void setSchedulerShouldBeActive(boolean schedulerShouldBeActive)
	{
		this.schedulerShouldBeActive = schedulerShouldBeActive;
	}
}
