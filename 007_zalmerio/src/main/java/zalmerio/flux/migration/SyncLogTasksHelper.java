package zalmerio.flux.migration;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;

/**
 * Marks the next run of a logs sync task (a file in the task's directory, read by the run): recreate all data,
 * update checksums, or scan the whole configuration again.
 */
public class SyncLogTasksHelper {

	private static final Logger log = Logger.getLogger(SyncLogTasksHelper.class);

	public static boolean writeSyncLogsTaskRecreateDataFile(String taskId) {
		return writeTaskFile(taskId, SyncLogsTask.RECREATE_DATA_FILE_NAME);
	}

	public static boolean writeSyncLogsTaskChecksumUpdateFile(String taskId) {
		return writeTaskFile(taskId, SyncLogsTask.CHECKSUM_UPDATE_FILE_NAME);
	}

	public static boolean writeSyncLogsTaskFullScanFile(String taskId) {
		return writeTaskFile(taskId, SyncLogsTask.FULL_SCAN_FILE_NAME);
	}

	/**
	 * The file's presence alone marks the run, so it is left empty. An existing file counts as
	 * written, so marking twice still returns true.
	 */
	private static boolean writeTaskFile(String taskId, String name) {
		File dir = SyncLogsTask.getCacheDir(taskId);
		try {
			// The result of mkdirs is not checked. If the directory is still missing,
			// createNewFile throws and false is returned.
			dir.mkdirs();
			File file = new File(dir, name);
			return file.exists() || file.createNewFile();
		} catch (IOException e) {
			log.error("Failed to write " + name + " of task " + taskId, e);
			return false;
		}
	}
}
