/*
 * Builds the editing view of one logs sync task, looked up by dataSyncTaskId in XpoTaskManager:
 * its name, description, configuration file path and, when it has triggers, a cron schedule. With
 * duplicate set, the task id is left null, so the same data reads as a new task.
 */
package zalmerio.flux.middleware.administration.executers;

import lombok.Setter;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.flux.middleware.pojo.DataSyncTaskResult;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerInterval;

/** A data sync task for editing (with its cron schedule); as a new task (no id) when duplicated. */
@Setter
public class GetDataSyncTaskBEExecuter extends BEExecuter
{
	private String dataSyncTaskId;
	private boolean duplicate;

	@Override
	protected Object executeProcess() throws Exception
	{
		XpoTask xpoTask = XpoTaskManager.getInstance().getXpoTaskById(dataSyncTaskId);
		// instanceof is false for null, so an unknown id and a task of another type both end in
		// the same exception.
		if(!(xpoTask instanceof SyncLogsTask))
		{
			throw new MiddlewareIllegalArgumentException("Could not find data sync task with id: " + dataSyncTaskId);
		}
		SyncLogsTask task = (SyncLogsTask)xpoTask;
		DataSyncTaskResult result = new DataSyncTaskResult();
		result.setTaskId(duplicate ? null : task.getId());
		result.setName(task.getName());
		result.setDesc(task.getDescription());
		result.setConfFilePath(task.getSyncLogsConfigurationFilePath());
		// Only the first trigger's cron expression is carried over. With no scheduled operation,
		// or one with no triggers, the scheduler stays as DataSyncTaskResult creates it.
		if(task.getSchedOp() != null && !task.getSchedOp().getTriggers().isEmpty())
		{
			result.getScheduler().setInterval(SchedulerInterval.CRON);
			result.getScheduler().setCronExpression(task.getSchedOp().getTriggers().get(0).getCronExpression());
		}
		return result;
	}

	@Override
	public AuditMessage getAuditMessage()
	{
		return null;
	}
}
