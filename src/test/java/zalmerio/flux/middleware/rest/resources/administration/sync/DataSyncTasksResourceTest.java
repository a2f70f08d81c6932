package zalmerio.flux.middleware.rest.resources.administration.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmerio.TestRoot;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.web.ZalmerioWebServer;

/** /logeye/api/data-sync-tasks: refused without credentials; for a realm user a task is created (with a new id) and listed. */
class DataSyncTasksResourceTest
{
	@Test
	void createsAndListsDataSyncTasksOfAnAuthenticatedUser(@TempDir Path dir) throws Exception
	{
		TestRoot.init();
		SiteManagment.getInstance(); // the site starts first: the user is added to its realm
		ZalmerioSecurityManager.getInstance().getZalmerioRealm().addUser(new ZalmerioUser("restuser", "Rest"), "restpw");
		SyncLogsTask task = new SyncLogsTask();
		task.setId("restsync");
		task.setName("rest sync");
		XpoTaskManager.getInstance().addXpoTask(task, null);
		int port;
		try(ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		Server server = ZalmerioWebServer.start(port);
		try
		{
			HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
			URI uri = URI.create("http://127.0.0.1:" + port + "/logeye/api/data-sync-tasks");
			HttpResponse<String> refused = client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(401, refused.statusCode());

			String auth = "Basic " + Base64.getEncoder().encodeToString("restuser:restpw".getBytes(StandardCharsets.UTF_8));
			Path conf = Files.writeString(dir.resolve("sync.xml"), "<SyncLogsConfiguration/>");
			String body = "{\"name\":\"created\",\"confFilePath\":\"" + conf.toString().replace("\\", "/") + "\",\"scheduler\":{\"interval\":\"NEVER\"}}";
			HttpResponse<String> created = client.send(HttpRequest.newBuilder(URI.create(uri + "/create-data-sync-task")).header("Authorization", auth)
					.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).timeout(Duration.ofSeconds(20)).build(),
					HttpResponse.BodyHandlers.ofString());
			assertTrue(created.body().matches(".*\"response\":\"\\d+\".*"), created.body());

			HttpResponse<String> answer = client.send(HttpRequest.newBuilder(uri).header("Authorization", auth).timeout(Duration.ofSeconds(20)).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, answer.statusCode(), answer.body());
			assertTrue(answer.body().contains("\"id\":\"restsync\"") && answer.body().contains("\"name\":\"rest sync\"")
					&& answer.body().contains("\"status\":\"IDLE\"")
					&& answer.body().contains("\"name\":\"created\""), answer.body());
		}
		finally
		{
			server.stop();
		}
	}
}
