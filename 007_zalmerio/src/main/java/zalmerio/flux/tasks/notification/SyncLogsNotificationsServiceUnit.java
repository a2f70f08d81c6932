/*
 * Turns file-level and task-level sync events into bracket-keyed property sets and hands them to
 * the configured tasks, filtered by the configuration's supported types. The sendForEach and
 * sendAtEnd settings decide whether a file event is sent at once, held in a buffer, or dropped. A
 * later task event either sends the held file events one by one or bundles them as children of a
 * MultiTaskData whose own properties describe the task event. Each configured task is cloned per
 * send and either run inline or passed to the background manager. The buffer and the date format
 * are shared state used inside the two synchronized add methods.
 */
package zalmerio.flux.tasks.notification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.log4j.Log4j;

import zalmerio.eye.automation.tasks.MultiTaskData;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.util.StringUtil;

@Log4j
@RequiredArgsConstructor
public class SyncLogsNotificationsServiceUnit {
	
	/**
	 * Property keys; addProperty stores each one wrapped in brackets, so SRC_FILE_PATH is written
	 * under "[SRC_FILE_PATH]".
	 */
	public static final String SRC_FILE_PATH  		    	= "SRC_FILE_PATH";
	public static final String DST_FILE_PATH  		    	= "DST_FILE_PATH";
	public static final String FILE_NOTIFICATION_TYPE 	    = "FILE_NOTIFICATION_TYPE";
	public static final String FILE_SIZE 			    	= "FILE_SIZE";
	public static final String FILE_LAST_MODIFIED			= "FILE_LAST_MODIFIED";
	public static final String FILE_LAST_SYNCED 			= "FILE_LAST_SYNCED";
	public static final String FILE_FAILURE_CAUSE			= "FILE_FAILURE_CAUSE";
	
	
	public static final String TASK_NOTIFICATION_TYPE 	    = "TASK_NOTIFICATION_TYPE";
	public static final String TASK_FAILURE_CAUSE 			= "TASK_FAILURE_CAUSE";
	
	public static final String TASK_NAME     			    = "TASK_NAME";
	public static final String SOURCE_NAME     			    = "SOURCE_NAME";
	public static final String TARGET_KEY 				    = "TARGET_KEY";
	public static final String TARGET_REPOSITORY_PATH 		= "TARGET_REPOSITORY_PATH";
	
	public static final String NOTIFICATION_TIME 		    = "NOTIFICATION_TIME";
	
	@Getter
	@Setter
	@NonNull protected SyncLogsNotificationsConfiguration config;
	
	/**
	 * Holds file events when sendAtEnd is set; emptied by addTaskNotification either after sending
	 * them singly or after bundling them.
	 */
	protected List<SyncLogsFileNotification> fileNotifications = new ArrayList<SyncLogsFileNotification>();
	
	/**
	 * Created on first use in addTaskInfoProperties and reused after that.
	 */
	protected SimpleDateFormat dateFormat = null;
	
	public void init() {
	}
	
	/**
	 * A type passes if it is listed or ALL is listed. sendForEach on with sendAtEnd off sends now;
	 * sendAtEnd on buffers whatever sendForEach says; both off drop the event. The result is
	 * always true.
	 */
	public synchronized boolean addFileNotification(SyncLogsFileNotification fileNotification) {
		if(config.getSupportedTypes().contains(fileNotification.getType()) || config.getSupportedTypes().contains(SyncLogsNotificationType.ALL)){
			if(config.isSendForEach() && !config.isSendAtEnd()){
				sendFileNotification(fileNotification);
			}else if(config.isSendAtEnd()){
				fileNotifications.add(fileNotification);
			}
		}
		return true;
	}
	
	public synchronized boolean addTaskNotification(final SyncLogsTaskNotification taskNotification) {
		// With both flags on, a completed task event sends every buffered file event separately
		// and clears the buffer, so nothing is left to bundle further down.
		if(taskNotification.isCompleted() && !fileNotifications.isEmpty() && config.isSendForEach() && config.isSendAtEnd()){
			for(SyncLogsFileNotification fileNotification : fileNotifications){
				sendFileNotification(fileNotification);
			}
			fileNotifications.clear();
		}
		// The task event is skipped unless its type is supported, ALL is set, or file events are
		// still buffered with sendAtEnd, so pending files still go out even when the task type is
		// filtered.
		if(!config.getSupportedTypes().contains(taskNotification.getType()) && !config.getSupportedTypes().contains(SyncLogsNotificationType.ALL) && !(config.isSendAtEnd() && !fileNotifications.isEmpty())){
			return true;
		}
		List<XpoTask> tasks = config.getTasks();
		if(tasks == null || tasks.isEmpty()){
			return true;
		}
		TaskData taskData = createTaskData(taskNotification);
		// For example, three buffered file events give one MultiTaskData holding the task event's
		// properties and three child data sets; the buffer is then cleared.
		if(!fileNotifications.isEmpty()){
			MultiTaskData multiTaskData = new MultiTaskData(taskData.getTaskDataProperties());
			for(SyncLogsFileNotification fileNotification : fileNotifications){
				TaskData fileTaskData = createTaskData(fileNotification);
				if(fileTaskData != null){
					multiTaskData.addChildTaskData(fileTaskData);
				}
			}
			fileNotifications.clear();
			taskData = multiTaskData;
		}
		for(XpoTask task : tasks){
			try {
				// A clone per send keeps setTaskData from touching the configured instance; if
				// cloning is not supported the original task is used.
				task = (XpoTask)task.clone();
			}catch(CloneNotSupportedException e){
			}
			if(config.isSendInBackground()){
				SyncLogsNotificationsServiceManager.getInstance().sendInBackground(task, taskData);
			}else{
				task.setTaskData(taskData);
				try {
					// Inline, bundled data goes to multiExecute and single data to execute; the
					// background manager calls execute in both cases.
					if(taskData instanceof MultiTaskData) {
						task.multiExecute();
					}
					else {
						task.execute();
					}
				} catch (Exception e) {
					log.error("Failed to execute task data for task " + task.getLongSummary(), e);
				}finally{
					// Detached after every run, successful or not, so the task holds no data
					// between sends.
					task.setTaskData(null);
				}
			}
		}
		return true;
	}
	
	/**
	 * One TaskData is built and shared by all configured tasks; with no tasks nothing is built and
	 * the result is still true.
	 */
	protected boolean sendFileNotification(final SyncLogsFileNotification fileNotification){
		List<XpoTask> tasks = config.getTasks();
		if(tasks == null || tasks.isEmpty()){
			return true;
		}
		TaskData taskData = createTaskData(fileNotification);
		for(XpoTask task : tasks){
			try {
				task = (XpoTask)task.clone();
			}catch(CloneNotSupportedException e){
			}
			if(config.isSendInBackground()){
				SyncLogsNotificationsServiceManager.getInstance().sendInBackground(task, taskData);
			}else{
				task.setTaskData(taskData);
				try {
					task.execute();
				} catch (Exception e) {
					log.error("Failed to execute task file data for task " + task.getLongSummary(), e);
				}finally{
					task.setTaskData(null);
				}
			}
		}
		return true;
	}
	
	/**
	 * Numbers are turned into text, so an unset value shows as its number, and a blank failure
	 * reason becomes an empty string.
	 */
	protected TaskData createTaskData(SyncLogsFileNotification fileNotification){
		Properties prop = new Properties();
		addTaskInfoProperties(prop,fileNotification.getTaskInfo());
		
		addProperty(prop, SRC_FILE_PATH, fileNotification.getSourcePath());
		addProperty(prop, DST_FILE_PATH, fileNotification.getTargetPath());
		addProperty(prop, FILE_NOTIFICATION_TYPE, fileNotification.getType().toString());
		addProperty(prop, FILE_SIZE, String.valueOf(fileNotification.getSize()));
		addProperty(prop, FILE_LAST_MODIFIED, String.valueOf(fileNotification.getLastModified()));
		addProperty(prop, FILE_LAST_SYNCED, String.valueOf(fileNotification.getLastSynced()));
		addProperty(prop, FILE_FAILURE_CAUSE, StringUtil.isNotEmpty(fileNotification.getFailureReason()) ? fileNotification.getFailureReason() : "");
		
		TaskData result = new TaskData();
		result.setTaskDataProperties(prop);
		return result;
	}
	
	protected TaskData createTaskData(SyncLogsTaskNotification taskNotification){
		Properties prop = new Properties();
		addTaskInfoProperties(prop,taskNotification.getTaskInfo());
		
		addProperty(prop, TASK_NOTIFICATION_TYPE, taskNotification.getType().toString());
		addProperty(prop, TASK_FAILURE_CAUSE, StringUtil.isNotEmpty(taskNotification.getFailureReason()) ? taskNotification.getFailureReason() : "");
		
		TaskData result = new TaskData();
		result.setTaskDataProperties(prop);
		return result;
	}
	
	/**
	 * Task info is optional, but NOTIFICATION_TIME is always added, taken from the current clock
	 * with millisecond precision.
	 */
	protected void addTaskInfoProperties(Properties prop,SyncLogsNotificationTaskInfo taskInfo){
         if(taskInfo != null){
    		addProperty(prop, TASK_NAME, taskInfo.getTaskName());
    		addProperty(prop, SOURCE_NAME,taskInfo.getHostName());
    		addProperty(prop, TARGET_KEY, taskInfo.getTargetKey());
    		addProperty(prop, TARGET_REPOSITORY_PATH, taskInfo.getTargetRepositoryPath());
         }
         if(dateFormat == null){
        	 dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
         }
  	     addProperty(prop, NOTIFICATION_TIME,dateFormat.format(new Date()));
	}
	
	protected void addProperty(Properties prop,String key,String value){
		// Null is stored as an empty string, since a Properties table throws on null values.
		prop.put("[" + key + "]", ((value == null) ? "" : value));
	}
}
