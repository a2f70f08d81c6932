/*
 * Runs tasks on a shared background pool of five threads. Callers fetch the single manager and
 * hand it a task plus data. Each job locks the task, attaches the data, runs it, logs any failure
 * and then detaches the data.
 */
package zalmerio.flux.tasks.notification;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j;

import zalmerio.eye.automation.tasks.MultiTaskData;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;

@Log4j
@NoArgsConstructor
public class SyncLogsNotificationsServiceManager  {
		
	/**
	 * Static, so every instance shares these five threads, and extra jobs wait in the pool's
	 * queue.
	 */
	private static final ExecutorService threadPool = Executors.newFixedThreadPool(5);
	private static SyncLogsNotificationsServiceManager current = null;
	
	
	public static synchronized SyncLogsNotificationsServiceManager getInstance() {
		if(current == null){
			synchronized (SyncLogsNotificationsServiceManager.class) {
				if(current == null){
					current = new SyncLogsNotificationsServiceManager();
				}
			}
		}
		return current;
	}
	
	
	public void sendInBackground(final XpoTask xpoTask,final TaskData taskData){
		if(xpoTask == null || taskData == null){
			return;
		}
		threadPool.submit(new Runnable() {
			public void run() {
				// Locking on the task stops two jobs submitted here for the same task from
				// swapping its data mid-run.
				synchronized (xpoTask) {
					xpoTask.setTaskData(taskData);
					try {
						if(taskData instanceof MultiTaskData) {
							xpoTask.multiExecute();
						}
						else {
							xpoTask.execute();
						}
					}
					 catch (Exception e) {
						 log.error("Failed to execute task data for task " + xpoTask.getLongSummary(), e);
					}finally {
						// Clearing the data in finally leaves no stale data behind, even when
						// execution throws.
						xpoTask.setTaskData(null);
					}
				}
			}
		});
	}
}
