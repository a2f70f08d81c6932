/*
 * Drives the data sync task endpoints over real HTTP and checks scheduling in Quartz. The call
 * method always sends Basic credentials for the realm user and fails the test on any status other
 * than 200. The scheduled method looks up a task's job in the Quartz scheduler named
 * ZalmeRioScheduler, using the id from the task's scheduling details. The first test registers the
 * user, saves one task and writes a sync configuration before it starts the server. The second
 * test relies on CountingTask's shared latch to see two cron runs.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;

import zalmerio.TestRoot;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.web.ZalmerioWebServer;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.SchedulerHelper;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;

/**
 * /logeye/api/data-sync-tasks of the started web server: refused without credentials; for a realm user a task over a
 * temp directory is created, listed, read, executed (the licence refuses the run), marked, suspended and deleted. A saved
 * task's schedule runs it on the program's scheduler while it is active.
 */
class DataSyncTasksResourceTest
{
	/** A task that counts its runs down. */
	public static class CountingTask extends XpoTask
	{
		/**
		 * The latch is static, so it is shared by every instance and set to 2 only once per class
		 * load. A second run in the same JVM would find it already at zero.
		 */
		static final CountDownLatch RUNS = new CountDownLatch(2);

		public String getType()
		{
			return "count";
		}

		public void execute()
		{
			RUNS.countDown();
		}
	}

	static boolean scheduled(String taskId) throws Exception
	{
		// The scheduling manager is requested first so that the scheduler exists before it is
		// looked up by name in Quartz's repository.
		ZalmeRioScheduleFactory.getSchdulingManager();
		Scheduler scheduler = SchedulerRepository.getInstance().lookup("ZalmeRioScheduler");
		return scheduler.checkExists(new JobKey(XpoTaskManager.getInstance().getXpoTaskById(taskId).getSchedOp().getDetails().getId()));
	}

	HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	String base;
	/**
	 * The HTTP Basic header value is the Base64 of "user:password" encoded as UTF-8 bytes.
	 */
	String auth = "Basic " + Base64.getEncoder().encodeToString("restuser:restpw".getBytes(StandardCharsets.UTF_8));

	HttpResponse<String> call(String path, String body) throws Exception
	{
		// The path is appended to base. A non-null body makes the request a JSON POST; otherwise
		// the builder's default GET is sent.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", auth).timeout(Duration.ofSeconds(20));
		if(body != null) request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
		HttpResponse<String> answer = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		// A status other than 200 fails the test, and the message includes the path and the
		// response body.
		assertEquals(200, answer.statusCode(), path + ": " + answer.body());
		return answer;
	}

	@Test
	void managesDataSyncTasksOfAnAuthenticatedUser(@TempDir Path dir) throws Exception
	{
		TestRoot.init();
		SiteManagment.getInstance(); // the site starts first: the user is added to its realm
		ZalmerioSecurityManager.getInstance().getZalmerioRealm().addUser(new ZalmerioUser("restuser", "Rest"), "restpw");
		SyncLogsTask saved = new SyncLogsTask();
		saved.setId("restsync");
		saved.setName("rest sync");
		// This task is saved directly; the list check later expects it with the id restsync and
		// the status IDLE.
		XpoTaskManager.getInstance().addXpoTask(saved, null);
		Files.createDirectories(dir.resolve("src"));
		Files.writeString(dir.resolve("src/a.log"), "line\n");
		// The configuration points the repository at dir/repo and the single node's directory at
		// dir/src, where a.log was just written.
		Path conf = Files.writeString(dir.resolve("sync.xml"), "<SyncLogsConfiguration><SyncLogsRepository repositoryDirectory='" + dir.resolve("repo")
				+ "'/><SyncLogsNode key='node1' repositoryDirectory='node1'><SyncLogsDirectory key='dir1' syncDirectory='" + dir.resolve("src")
				+ "' repositoryDirectory='dir1' markCompletedTime='0'/></SyncLogsNode></SyncLogsConfiguration>");
		int port = TestRoot.freePort();
		Server server = ZalmerioWebServer.start(port);
		try
		{
			base = "http://127.0.0.1:" + port + "/logeye/api/data-sync-tasks";
			// The same endpoint without an Authorization header must answer 401.
			HttpResponse<String> refused = client.send(HttpRequest.newBuilder(URI.create(base)).timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(401, refused.statusCode());

			// The Quartz cron names the year 2099, so the job is scheduled but never fires during
			// the test. Backslashes become slashes so a Windows path stays valid inside the JSON
			// string.
			String created = call("/create-data-sync-task", "{\"name\":\"created\",\"confFilePath\":\"" + conf.toString().replace("\\", "/")
					+ "\",\"scheduler\":{\"interval\":\"CRON\",\"cronExpression\":\"0 0 0 1 1 ? 2099\"}}").body();
			// The new task's numeric id is taken from the "response" field of the reply.
			Matcher m = Pattern.compile("\"response\":\"(\\d+)\"").matcher(created);
			assertTrue(m.find(), created);
			String id = m.group(1), ids = "{\"ids\":[\"" + id + "\"]}";
			assertTrue(scheduled(id));

			// An empty path with no body is a GET of the task list itself.
			String list = call("", null).body();
			assertTrue(list.contains("\"id\":\"restsync\"") && list.contains("\"name\":\"rest sync\"") && list.contains("\"status\":\"IDLE\"")
					&& list.contains("\"name\":\"created\"") && list.contains("0 0 0 1 1 ? 2099"), list);
			String get = call("/get-data-sync-task?dataSyncTaskId=" + id, null).body();
			assertTrue(get.contains(conf.getFileName().toString()) && get.contains("\"cronExpression\":\"0 0 0 1 1 ? 2099\""), get);

			// the run goes through the licence check, which refuses it: nothing is copied
			assertTrue(call("/execute", ids).body().contains("\"success\":true"));
			assertFalse(Files.exists(dir.resolve("repo/node1")));

			// Each of these three calls leaves a marker file in the task's cache directory, and
			// the loop checks all three.
			call("/force-data-sync-all", ids);
			call("/force-data-sync-checksum-mismatch", ids);
			call("/reconstruct-configuration", ids);
			for(String marker : new String[] { SyncLogsTask.RECREATE_DATA_FILE_NAME, SyncLogsTask.CHECKSUM_UPDATE_FILE_NAME, SyncLogsTask.FULL_SCAN_FILE_NAME })
				assertTrue(Files.exists(SyncLogsTask.getCacheDir(id).toPath().resolve(marker)), marker);

			// Suspending the task reports SUSPENDED and removes its job from the scheduler.
			assertTrue(call("/set-state?schedulerShouldBeActive=false", ids).body().contains("\"state\":\"SUSPENDED\""));
			assertTrue(call("", null).body().contains("\"state\":\"SUSPENDED\""));
			assertFalse(scheduled(id));

			call("/delete", ids);
			// After the delete, the created task no longer appears in the list.
			assertFalse(call("", null).body().contains("\"name\":\"created\""));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	void aSavedTasksCronRunsItWhileActive() throws Exception
	{
		TestRoot.init();
		SchedulerComponent everySecond = new SchedulerComponent();
		// This Quartz cron fires every second.
		everySecond.setCronExpression("* * * * * ?");
		CountingTask task = new CountingTask();
		task.setId("counting");
		task.setSchedOp(new SchedulerHelper().getCoreScheduler(everySecond, null, "count_"));
		// ActionJob is set as the job class that Quartz runs for this task's schedule.
		task.getSchedOp().getDetails().setJobClass(ActionJob.class);
		XpoTaskManager.getInstance().addXpoTask(task, null);

		// The test waits up to 10 s for the second run; a timeout makes await return false.
		assertTrue(CountingTask.RUNS.await(10, TimeUnit.SECONDS));
		XpoTask saved = XpoTaskManager.getInstance().getXpoTaskById("counting");
		// The stored task is suspended and saved again, which the next check shows removes its job
		// from the scheduler.
		saved.getSchedOp().setSuspend();
		XpoTaskManager.getInstance().addXpoTask(saved, null);
		assertFalse(scheduled("counting"));
	}
}
