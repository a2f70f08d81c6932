package zalmerio.flux.tasks.notification;

/** What a logs sync notification tells: a file event or the end of the task. */
public enum SyncLogsNotificationType
{
	/**
	 * ALL is the only value that is neither a file event nor a task end.
	 */
	ALL, FILE_NEW, FILE_COMPLETED, FILE_DELETE, FILE_READ_FAILURE, FILE_WRITE_FAILURE, TASK_COMPLETED, TASK_COMPLETED_WITH_ERROR, TASK_FAILED
}
