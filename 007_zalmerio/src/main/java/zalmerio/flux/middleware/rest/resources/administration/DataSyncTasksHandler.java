/*
 * Backs the data sync task REST operations with the XpoTaskManager singleton. It turns
 * SyncLogsTask objects into DataSyncTaskModel rows, runs, deletes or applies forced operations to
 * tasks by id, and builds and registers tasks from submitted input. The batch methods share a
 * pattern: each id is handled in turn, a failure is logged and added to an error list without
 * stopping the loop, and a GenericResult returns the combined flag. Saving first validates and
 * resolves the task through convertLogSyncTask, then attaches or clears a schedule and adds the
 * task to the manager.
 */
package zalmerio.flux.middleware.rest.resources.administration;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.TaskExecutionContext;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.ActionJobBuilder;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.flux.middleware.pojo.DataSyncTaskModel;
import zalmerio.flux.middleware.pojo.DataSyncTaskResult;
import zalmerio.flux.middleware.pojo.enums.DataSyncTaskOperation;
import zalmerio.flux.middleware.pojo.enums.DataSyncTaskStatus;
import zalmerio.flux.migration.SyncLogTasksHelper;
import zalmerio.middleware.bl.commons.MultipleIdsInput;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.commons.results.GenericResult;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.Tasks.XpoTaskModelConverter;
import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.SchedulerHelper;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerInterval;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums.SchedulerState;

/**
 * Handler methods for the data sync tasks REST APIs.
 *
 */
public class DataSyncTasksHandler implements XpoTaskModelConverter
{
	protected Logger log = Logger.getLogger(this.getClass());

	/**
	 * Prefix for the shared scheduler UI mappings, used here only for the text shown when a task
	 * has no schedule.
	 */
	public static final String MAPPINGS_PREFIX = "common_scheduler_";

	protected static final String PROP_SCHEDULER_NONE = "never";

	/**
	 * Null input returns an empty model rather than null. Scan settings are copied only when the
	 * task has a scan config, so otherwise scanLogs keeps its default of false.
	 */
	public TaskModel convertDataSyncTask(SyncLogsTask syncLogsTask) {
		DataSyncTaskModel result = new DataSyncTaskModel();

		if (syncLogsTask == null) {
			return result;
		}
		result.setId(syncLogsTask.getId());
		result.setName(syncLogsTask.getName());
		result.setDescription(syncLogsTask.getDescription());
		if(syncLogsTask.getLogsRepositoryScanConfig() != null) {
			result.setScanLogs( syncLogsTask.getLogsRepositoryScanConfig().isScanLogs());
		}
		/** status */
		String status = DataSyncTaskStatus.IDLE.name();
		// RUNNING means the task manager currently has this id registered; anything else counts as
		// IDLE, and ERROR is never set here.
		XpoTaskManager dataSyncTaskManager = XpoTaskManager.getInstance();
		if (dataSyncTaskManager.isRegistered(syncLogsTask.getId())) {
			status = DataSyncTaskStatus.RUNNING.name();
		}
		result.setStatus(status);
		/** scheduler */
		XpoScheduledOperation xpoSchedOp = syncLogsTask.getSchedOp();
		// Stays null when the task has no scheduled operation, and the model then shows neither a
		// schedule icon nor a tooltip.
		SchedulerState schedulerState = null;
		// Defaults to ENABLED even with no scheduled operation; only an inactive operation turns
		// it into SUSPENDED.
		String state = SchedulerState.ENABLED.name();
		String schedStr = null;
		if (xpoSchedOp != null) {
			if (!xpoSchedOp.isActive()) {
				state = SchedulerState.SUSPENDED.name();
			}
			schedStr = ZalmerioUtil.convertSchedulerCronToDisplayFormatWithScheduler(xpoSchedOp);
			schedulerState = xpoSchedOp.isActive() ? SchedulerState.ACTIVE : SchedulerState.INACTIVE ;
		}
		// Covers both a missing operation and an empty display conversion, and puts the configured
		// never text in their place.
		if (StringUtil.isEmpty(schedStr)) {
			schedStr = ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, PROP_SCHEDULER_NONE);
		}
		result.setSchedulerState(schedulerState);
		result.setSchedule(schedStr);
		result.setState(state);
		// One mapped value is used for both foreground and background.
		String color = resolveForegroundColor(status, state);
		result.setForegroundColor(color);
		result.setBackgroundColor(color);
		return result;
	}
	
	/**
	 * Matches four status/state pairs, ignoring case, to a color mapping key under the data_sync_
	 * prefix; any other pair, such as RUNNING with SUSPENDED, returns null. Example: IDLE with
	 * SUSPENDED looks up idle_suspended. Both arguments must be non-null, because equalsIgnoreCase
	 * is called on them.
	 */
	private String resolveForegroundColor(String status, String state) {
		if (status.equalsIgnoreCase(DataSyncTaskStatus.RUNNING.name()) && state.equalsIgnoreCase(SchedulerState.ENABLED.name())) {
			return ModelConfigurationManager.getInstance().getUIMappingValue(DataSyncTaskModel.MAPPINGS_PREFIX, DataSyncTaskModel.DATA_SYNC_RUNNING_ENABLED);
		} else if (status.equalsIgnoreCase(DataSyncTaskStatus.IDLE.name()) && state.equalsIgnoreCase(SchedulerState.ENABLED.name())) {
			return ModelConfigurationManager.getInstance().getUIMappingValue(DataSyncTaskModel.MAPPINGS_PREFIX, DataSyncTaskModel.DATA_SYNC_IDLE_ENABLED);
		} else if (status.equalsIgnoreCase(DataSyncTaskStatus.IDLE.name()) && state.equalsIgnoreCase(SchedulerState.SUSPENDED.name())) {
			return ModelConfigurationManager.getInstance().getUIMappingValue(DataSyncTaskModel.MAPPINGS_PREFIX, DataSyncTaskModel.DATA_SYNC_IDLE_SUSPENDED);
		} else if (status.equalsIgnoreCase(DataSyncTaskStatus.ERROR.name()) && state.equalsIgnoreCase(SchedulerState.ENABLED.name())) {
			return ModelConfigurationManager.getInstance().getUIMappingValue(DataSyncTaskModel.MAPPINGS_PREFIX, DataSyncTaskModel.DATA_SYNC_ERROR_ENABLED);
		} else {
			return null;
		}
	}
	
	/**
	 * Calls execute on the SyncLogsTask for each id with a new TaskExecutionContext for the user,
	 * and writes an audit entry only after a call that returns normally. A missing id and a thrown
	 * exception are both reported, and the remaining ids still run. A null or empty id list fails
	 * at once with a single error.
	 */
	public GenericResult executeDataSyncTask(UserContext userContext, MultipleIdsInput dataSyncTaskIds) {
		XpoTaskManager taskmgr = XpoTaskManager.getInstance();
		SyncLogsTask task = null;
		boolean success = true;
		List<String> errorsList = new ArrayList<String>();

		List<String> ids = dataSyncTaskIds.getIds();
		if (CollectionUtils.isNotEmpty(ids)) {
			for(String dataSyncTaskId : ids) {
				XpoTask xpoTask = taskmgr.getXpoTaskById(dataSyncTaskId);
				// instanceof is false for null, so an unknown id and a task of another type both
				// take the not-found branch.
				if(xpoTask instanceof SyncLogsTask) {
					task = (SyncLogsTask) xpoTask;		
					try {				
						task.execute(new TaskExecutionContext(userContext));
						success &= true;

						AuditManager.getInstance().write(10, userContext, "CHANGE", "Execute data sync task", "TASKS", 
								"Execute data sync task " + task.getName() + " manually");
					} catch (Exception e) {
						log.error("Failed to execute task " + task.getName() + " with id " + dataSyncTaskId, e);
						errorsList.add("Failed to execute task " + task.getName() + " with error: " + e.getMessage());
						// The flag is only ever cleared, so one failed id makes the whole result
						// fail.
						success &= false;
					}

				} else {
					log.error("Could not find data sync task with id: " + dataSyncTaskId);
					errorsList.add("Could not find data sync task");
					success &= false;
				}
			}
		} else {
			log.error("Data sync task ids are empty");
			errorsList.add("Data sync task ids are empty");
			success = false;
		}
		return new GenericResult(success, errorsList);
	}

	/**
	 * Removes each listed task through the task manager and audits it. Unlike execution, a task of
	 * any type found by the id is removed, not only a SyncLogsTask. An empty id list fails with a
	 * single error.
	 */
	public GenericResult deleteDataSyncTask(UserContext userContext, MultipleIdsInput dataSyncTaskIds) {
		boolean success = true;
		List<String> errorsList = new ArrayList<String>();
		List<String> ids = dataSyncTaskIds.getIds();
		if (CollectionUtils.isNotEmpty(ids)) {
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			for(String dataSyncTaskId : ids) {
				XpoTask task = taskmgr.getXpoTaskById(dataSyncTaskId);
				if(task != null) {
					// The name is read before removal so that the audit and error texts can still
					// use it afterwards.
					String name = task.getName();
					try {
						taskmgr.removeTask(dataSyncTaskId, userContext);
						success &= true;
						AuditManager.getInstance().write(10, userContext, "CHANGE", "Delete task", "ACCOUNTS", "Delete task " + name);
					} catch (Exception e) {
						log.error("Failed to delete task " + name + " with id " + dataSyncTaskId, e);
						errorsList.add("Failed to delete task " + name + " with error: " + e.getMessage());
						success &= false;
					}
				} else {
					log.error("Failed to find data sync task with id " + dataSyncTaskId);
					errorsList.add("Failed to find data sync task");
					success &= false;
				}
			}
		} else {
			log.error("No task was given, please refresh and try again");
			errorsList.add("No task was given, please refresh and try again");
			success = false;
		}
		return new GenericResult(success, errorsList);
	}

	/**
	 * For each id, calls the SyncLogTasksHelper write method that matches the operation and
	 * collects the ids whose call returned false. Instead of one error per id, a single message
	 * lists all failures: for ids [a, b, c] where only b fails, success is false and the one error
	 * names [b].
	 */
	public GenericResult executeForceOperations(MultipleIdsInput dataSyncTaskIds, DataSyncTaskOperation operation) {
		boolean success = true;
		List<String> errorsList = new ArrayList<String>();
		List<String> ids = dataSyncTaskIds.getIds();
		List<String> failedIds = new ArrayList<String>();
		if (CollectionUtils.isNotEmpty(ids)) {
			for(String dataSyncTaskId : ids) {
				// result for the current id only
				boolean idSuccess = true;
				switch(operation) {
					case FORCE_DATA_SYNC_ALL:
						idSuccess = SyncLogTasksHelper.writeSyncLogsTaskRecreateDataFile(dataSyncTaskId);
						break;			
					case FORCE_DATA_SYNC_CHECKSUM_MISMATCH:
						idSuccess = SyncLogTasksHelper.writeSyncLogsTaskChecksumUpdateFile(dataSyncTaskId);
						break;
					case RECONSTRUCT_CONFIGURATION:
						idSuccess = SyncLogTasksHelper.writeSyncLogsTaskFullScanFile(dataSyncTaskId);
						break;
					// Any other operation leaves idSuccess true, so the id counts as a success
					// with no write done.
					default:
						break;
				}
				success &= idSuccess;
				if (!idSuccess) {
					failedIds.add(dataSyncTaskId);
				}
			}
			if (!success) {
				log.error("Failed to complete the operation, for the below ids: " + failedIds.toString() + ". Please try again.");
				errorsList.add("Failed to complete the operation, for the below ids: " + failedIds.toString() + ". Please try again.");
			}
		} else {
			log.error("No tasks to execute the operation on.");
			errorsList.add("No tasks to execute the operation on.");
			success = false;
		}
		return new GenericResult(success, errorsList);
	}

	/**
	 * Resolves the task through convertLogSyncTask, which generates an id for a new task without
	 * one. It then sets or clears the schedule, marks the task master-only, adds it to the
	 * manager, writes an audit entry and returns the task id. If building the schedule throws, the
	 * exception is rewrapped as MiddlewareException and the task is not added.
	 */
	public String saveDataSyncTask(DataSyncTaskResult dataSyncTaskResult, UserContext userContext) throws MiddlewareException {
		SyncLogsTask task = convertLogSyncTask(dataSyncTaskResult, true);
		SchedulerHelper helper = new SchedulerHelper();
		try {
			ActionJobBuilder jobBuilder = new ActionJobBuilder();
			String actionId = "action_id_" + Instant.now().toEpochMilli();
			jobBuilder.setActionId(actionId);
			SchedulerComponent schedulerComponent = dataSyncTaskResult.getScheduler();
			// A schedule is built only when the interval is not NEVER and the component does not
			// use its parents' schedule; otherwise any schedule the task already had is removed.
			if(!schedulerComponent.getInterval().equals(SchedulerInterval.NEVER) && !schedulerComponent.isUseParents()) {
				XpoScheduledOperation schedOp = helper.getCoreScheduler(schedulerComponent, null, "logsync_");
				// From a multi-operation only the first child is kept; with no children, the
				// multi-operation itself stays as the schedule.
				if (schedOp instanceof MultiScheduledOperation) {
					MultiScheduledOperation multiScheduledOperation = (MultiScheduledOperation) schedOp;
					List childOps = multiScheduledOperation.getSchedOps();
					if (childOps!=null && childOps.size()>0 ) {
						schedOp = (XpoScheduledOperation) childOps.get(0);
					}
				} 
				schedOp.getDetails().setJobClass(ActionJob.class);
				schedOp.setState(1);
				task.setSchedOp(schedOp);
			} else {
				task.setSchedOp(null);
			}
		} catch (Exception e) {
			throw new MiddlewareException(e.getMessage(), e);
		}
		// Set on every save, whether the task is new or edited.
		task.setMasterOnly(true);
		XpoTaskManager taskmgr = XpoTaskManager.getInstance();
		// Receives both new and edited tasks, because an edit changes the same instance that was
		// fetched from this manager by id.
		taskmgr.addXpoTask(task, userContext);
		AuditManager.getInstance().write(10, userContext, "CHANGE", "task added/edited", "TASKS", "DataSync task added/edited " + task.getName());
		return task.getId();
	}

	/**
	 * Throws MiddlewareException with a message for the first failed check: missing input, missing
	 * name, or a configuration path that is empty, not .xml or not found. With a known task id,
	 * the existing task is fetched and its name, description and path are overwritten in place;
	 * that id must belong to a SyncLogsTask, or the cast throws ClassCastException.
	 */
	public SyncLogsTask convertLogSyncTask(DataSyncTaskResult input, boolean generateTaskId) throws MiddlewareException {

		if (input == null) {
			throw new MiddlewareException("no input was provided");
		}

		if (StringUtil.isEmpty(input.getName())) {
			throw new MiddlewareException("no name was provided");
		}

		// check not empty
		if (StringUtil.isEmpty(input.getConfFilePath())) {
			throw new MiddlewareException("Configuration file was not supplied");
		}

		// check is xml
		if (!input.getConfFilePath().endsWith(".xml")) {
			throw new MiddlewareException("Configuration file must be in XML format");
		}

		// File.exists checks the path on the local filesystem of the running process; a relative
		// path is resolved against its working directory.
		if (!new File(input.getConfFilePath()).exists()) {
			throw new MiddlewareException("Configuration file does not exist");
		}

		SyncLogsTask task = null;
		String taskId = input.getTaskId();
		if(!StringUtil.isEmpty(taskId)) {
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (SyncLogsTask) taskmgr.getXpoTaskById(taskId);
		}
		// A new task is made when no id was given or the id is unknown, and an unknown id is kept
		// as given. With no id and generateTaskId true, the id becomes the current time in
		// milliseconds as a decimal string; with it false, the null or empty id is copied as is.
		if (task == null) {
			task = new SyncLogsTask();
			if (taskId == null || taskId.length() == 0) {
				if (generateTaskId) {
					task.setId(String.valueOf(System.currentTimeMillis()));
				} else {
					task.setId(taskId);
				}
			} else {
				task.setId(taskId);
			}
		}
		task.setName(input.getName());
		task.setDescription(input.getDesc());
		task.setSyncLogsConfigurationFilePath(input.getConfFilePath());
		return task;
	}

	/**
	 * Any XpoTask is cast to SyncLogsTask, so a task of another type throws ClassCastException,
	 * while null passes through and gives an empty model.
	 */
	@Override
	public TaskModel convert(XpoTask xpoTask) {
		return convertDataSyncTask((SyncLogsTask) xpoTask);
	}
}
