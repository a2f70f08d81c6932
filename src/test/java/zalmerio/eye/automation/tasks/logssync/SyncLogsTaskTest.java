/*
 * Checks the log sync task end to end using a temporary directory. task() writes a configuration
 * with one node and one directory that copies dir/src into dir/repo/node1/dir1, excludes *.tmp
 * files, and sends a notification for each file through RecordingTask. Scans run as jobs in the
 * background. waitForJobs() polls the jobs manager, and notified() reads what RecordingTask stored
 * in its static lists, which the tests must clear before the run they check. The other tests
 * exercise the notifications unit, the serialization of a node configuration, a node runner whose
 * lock file is held, and the licence check.
 */
package zalmerio.eye.automation.tasks.logssync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmerio.TestRoot;
import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.MultiTaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.flux.tasks.notification.SyncLogsFileNotification;
import zalmerio.flux.tasks.notification.SyncLogsNotificationType;
import zalmerio.flux.tasks.notification.SyncLogsNotificationsConfiguration;
import zalmerio.flux.tasks.notification.SyncLogsNotificationsServiceUnit;
import zalmerio.flux.tasks.notification.SyncLogsTaskNotification;

class SyncLogsTaskTest
{
	/** A notification task that keeps the data of each run. */
	public static class RecordingTask extends XpoTask
	{
		/**
		 * A static list shared across tests and filled by tasks running on job threads, hence the
		 * synchronized wrapper.
		 */
		static final List<Properties> RUNS = Collections.synchronizedList(new ArrayList<>());

		public String getType()
		{
			return "record";
		}

		public void execute()
		{
			// Each entry keeps the keys notified() looks up, such as the notification type and the
			// source file path.
			RUNS.add(getTaskData().getTaskDataProperties());
		}

		static final List<Integer> MULTI_RUNS = Collections.synchronizedList(new ArrayList<>());

		/** Keeps the number of files of a run over several. */
		public void multiExecute()
		{
			// Records the number of child task data entries, one per file gathered into the
			// combined run.
			MULTI_RUNS.add(((MultiTaskData)getTaskData()).getChildTaskData().size());
		}
	}

	@TempDir
	Path dir;

	@BeforeAll
	static void root()
	{
		TestRoot.init();
	}

	SyncLogsTask task(String id) throws Exception
	{
		// The configuration is rewritten on every call, so each test gets paths inside its own
		// temporary directory.
		Path conf = dir.resolve("sync.xml");
		Files.writeString(conf, "<SyncLogsConfiguration>"
				+ "<SyncLogsRepository repositoryDirectory='" + dir.resolve("repo") + "'/>"
				+ "<Checksum interval='1d' retryAttempts='0' mailRecipients='ops@example.com'/>"
				+ "<RepositoryLogsScan scanLogs='true'/>"
				+ "<NotificationsService><Notifications supportedTypes='FILE_NEW, FILE_COMPLETED' sendForEach='true' sendAtEnd='false'>"
				+ "<Tasks><xpoTask classKey='" + RecordingTask.class.getName() + "' id='rec' name='recorder'/></Tasks></Notifications></NotificationsService>"
				+ "<SyncLogsNode key='node1' repositoryDirectory='node1'>"
				+ "<SyncLogsDirectory key='dir1' syncDirectory='" + dir.resolve("src") + "' repositoryDirectory='dir1' markCompletedTime='0' filesToExclude='*.tmp'/>"
				+ "</SyncLogsNode></SyncLogsConfiguration>");
		SyncLogsTask task = new SyncLogsTask();
		task.setId(id);
		task.setName("sync " + id);
		task.setSyncLogsConfigurationFilePath(conf.toString());
		return task;
	}

	static void waitForJobs() throws InterruptedException
	{
		// Gives up after 20 seconds without failing, leaving the later assertions to report the
		// problem; it waits for every job in the manager, not only this task's.
		long end = System.currentTimeMillis() + 20000;
		while(System.currentTimeMillis() < end && !ZalmeRioJobsManager.getInstance().getJobs().stream().allMatch(ZalmeRioQueueJob::isDone))
			Thread.sleep(20);
	}

	static List<String> notified(String type)
	{
		List<String> files = new ArrayList<>();
		// Copying first avoids iterating the synchronized list while a task is still adding to it.
		for(Properties p : new ArrayList<>(RecordingTask.RUNS))
			if(type.equals(p.getProperty("[FILE_NOTIFICATION_TYPE]")))
				files.add(Path.of(p.getProperty("[SRC_FILE_PATH]")).getFileName().toString());
		return files;
	}

	@Test
	void syncCopiesNewAndAddedBytesVerifiesChecksumsAndNotifies() throws Exception
	{
		// a.log and skip.tmp go into src beside sub, and b.log goes into src/sub.
		Path src = Files.createDirectories(dir.resolve("src/sub"));
		Files.writeString(src.resolveSibling("a.log"), "first line\n");
		Files.writeString(src.resolve("b.log"), "b ".repeat(400));
		Files.writeString(src.resolveSibling("skip.tmp"), "temporary");
		SyncLogsTask task = task("synctest");

		task.executeScanFromConfigurationFile();
		waitForJobs();

		Path copy = dir.resolve("repo/node1/dir1");
		assertEquals("first line\n", Files.readString(copy.resolve("a.log")));
		// The subdirectory layout is kept under the repository copy.
		assertEquals("b ".repeat(400), Files.readString(copy.resolve("sub/b.log")));
		assertFalse(Files.exists(copy.resolve("skip.tmp")));
		assertTrue(notified("FILE_NEW").containsAll(List.of("a.log", "b.log")));
		assertTrue(notified("FILE_COMPLETED").containsAll(List.of("a.log", "b.log")));
		// The scan leaves a per-directory cache file named after the node and directory keys.
		assertTrue(Files.exists(task.getCacheDir().toPath().resolve("node1/dir1.ser")));

		// the copy's head is changed: a sync that sends only the added bytes keeps it, and the checksum then differs
		Files.writeString(copy.resolve("a.log"), "FIRST line\n");
		Files.writeString(src.resolveSibling("a.log"), "second line\n", StandardOpenOption.APPEND);
		Files.writeString(src.resolveSibling("c.log"), "new file\n");
		// The marker file is created in the cache directory before the second scan, and the alert
		// check at the end depends on that scan.
		Files.createFile(task.getCacheDir().toPath().resolve(SyncLogsTask.CHECKSUM_UPDATE_FILE_NAME));
		// Cleared so that notified() sees only the second scan.
		RecordingTask.RUNS.clear();

		task.executeScanFromConfigurationFile();
		waitForJobs();

		// The altered head survives with the new line appended, which shows that only the bytes
		// added to the source were written.
		assertEquals("FIRST line\nsecond line\n", Files.readString(copy.resolve("a.log")));
		assertEquals("new file\n", Files.readString(copy.resolve("c.log")));
		// a.log was already known, so only c.log counts as new.
		assertEquals(List.of("c.log"), notified("FILE_NEW"));
		// The alert key is built from the task id "synctest", and the test expects shouldSendAlert
		// to return false for it.
		assertFalse(SystemAlertsManager.getInstance().shouldSendAlert(10, "syncLogsChecksum_synctest", "sync_logs_checksum"));
	}

	@Test
	void filesNotifiedAtTheEndInTheBackgroundRunTheTaskOnceOverAll() throws Exception
	{
		SyncLogsNotificationsConfiguration config = new SyncLogsNotificationsConfiguration();
		config.setConfiguration(XMLUtil.parseString("<Notifications supportedTypes='FILE_NEW' sendForEach='false' sendAtEnd='true' sendInBackground='true'>"
				+ "<Tasks><xpoTask classKey='" + RecordingTask.class.getName() + "' id='rec' name='recorder'/></Tasks></Notifications>"));
		// Each file notification is only collected here, because sendForEach is false.
		SyncLogsNotificationsServiceUnit unit = new SyncLogsNotificationsServiceUnit(config);
		for(String file : List.of("a.log", "b.log"))
		{
			SyncLogsFileNotification notification = new SyncLogsFileNotification(SyncLogsNotificationType.FILE_NEW);
			notification.setSourcePath(file);
			unit.addFileNotification(notification);
		}
		RecordingTask.MULTI_RUNS.clear();
		// The task-completed notification starts the single run at the end, in the background, so
		// the loop below polls for up to 5 seconds.
		unit.addTaskNotification(new SyncLogsTaskNotification(SyncLogsNotificationType.TASK_COMPLETED));
		for(long end = System.currentTimeMillis() + 5000; RecordingTask.MULTI_RUNS.isEmpty() && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		// One run covering both files: a single entry with the value 2.
		assertEquals(List.of(2), RecordingTask.MULTI_RUNS);
	}

	@Test
	void aSerializedNodeKeepsItsDirectoryFilters() throws Exception
	{
		SyncLogsNodeConfiguration node = new SyncLogsNodeConfiguration();
		node.setConfiguration(XMLUtil.parseString("<SyncLogsNode key='node1' repositoryDirectory='node1'>"
				+ "<SyncLogsDirectory key='dir1' syncDirectory='" + dir.resolve("src") + "' repositoryDirectory='dir1'"
				+ " directoriesToInclude='app*' directoriesToExclude='old' directoriesToHide='tmp'/></SyncLogsNode>"));
		// A Java serialization round trip must keep the three directory filters of the nested
		// directory configuration.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(node);
		}
		try(ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
		{
			SyncLogsDirectoryConfiguration copy = ((SyncLogsNodeConfiguration)in.readObject()).getSyncDirectoriesConfig()[0];
			assertEquals("app*", copy.getDirectoriesToInclude());
			assertEquals("old", copy.getDirectoriesToExclude());
			assertEquals("tmp", copy.getDirectoriesToHide());
		}
	}

	@Test
	void aNodeWhoseLockFileIsHeldElsewhereLeavesThatFile() throws Exception
	{
		SyncLogsNodeRunner runner = new SyncLogsNodeRunner();
		SyncLogsNodeConfiguration node = new SyncLogsNodeConfiguration();
		node.setKey("locked");
		runner.setConfig(node);
		// An empty repository configuration is enough for init() to set up the node cache
		// directory.
		runner.setRepositoryConfig(new SyncLogsRepositoryConfiguration());
		runner.setCacheDirectory(dir.resolve("cache").toFile());
		runner.setJobName("locked sync");
		runner.init();
		Path lockFile = Files.createDirectories(runner.getNodeCacheDirectory().toPath()).resolve("syncLogs.lck");
		// isCluster is a private field of the Configuration singleton, set through reflection and
		// restored in finally so later tests see the old value.
		Field cluster = Configuration.class.getDeclaredField("isCluster");
		cluster.setAccessible(true);
		boolean wasCluster = cluster.getBoolean(Configuration.getInstance());
		// This test holds an exclusive lock on the node's lock file while the runner executes.
		try(FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock held = channel.lock())
		{
			cluster.set(Configuration.getInstance(), true);
			runner.execute();
		}
		finally
		{
			cluster.set(Configuration.getInstance(), wasCluster);
		}
		// The runner must not delete a lock file that another holder has locked.
		assertTrue(Files.exists(lockFile));
	}

	@Test
	void taskIsNotRunWithoutAValidLicence() throws Exception
	{
		Files.createDirectories(dir.resolve("src"));
		Files.writeString(dir.resolve("src/a.log"), "line\n");

		// execute() is called rather than executeScanFromConfigurationFile(), and the test
		// environment is expected to have no valid licence, so nothing is copied.
		task("unlicensed").execute();
		waitForJobs();

		assertFalse(Files.exists(dir.resolve("repo/node1")));
	}
}
