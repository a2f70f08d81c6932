/*
 * Runs the App Engine driver against an AppEngineStandIn server built from the JsonNode data,
 * covering login, applications, metrics and the collection of request and application logs into
 * per-day files. Before each test, start parses DATA afresh and creates a new server and driver;
 * stop closes both afterwards. Tests edit data before or between collections and expect the
 * server's answers to follow. driver() can build a second client over the same settings directory.
 */
package com.zalmerio.cloud.appengine.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zalmerio.cloud.common.CloudApplication;
import com.zalmerio.cloud.common.CloudException;
import com.zalmerio.cloud.common.CloudExpoClient;
import com.zalmerio.cloud.common.CloudLogAdapter;
import com.zalmerio.cloud.common.CloudLogDetails;
import com.zalmerio.cloud.common.CloudLogFilter;
import com.zalmerio.cloud.common.DriverLoader;
import com.zalmerio.cloud.standin.AppEngineStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppEngineCloudExpoClientTest {

	/**
	 * Request lines run newest first, and the last one falls on the day before the FROM_MARCH_2
	 * start, so it should never be collected.
	 */
	private static final String DATA = "{'accounts':{'admin@example.com':'secret'},"
			+ "'applications':[{'id':'shop-app','name':'Shop','status':'Serving','versions':['1','2'],'metrics':{'Requests':'1200'},"
			+ "'requests':['1.2.3.4 - - [02/Mar/2020:12:30:00 +0000] GET /cart 200',"
			+ "'1.2.3.4 - - [02/Mar/2020:12:00:00 +0000] GET / 200',"
			+ "'1.2.3.4 - - [01/Mar/2020:12:00:00 +0000] GET /old 200'],'appLog':[]}]}";

	/**
	 * Holds startTime in epoch milliseconds for the start of that day; every getLogAdapter call
	 * here uses it.
	 */
	private static final Properties FROM_MARCH_2 = new Properties();

	static {
		FROM_MARCH_2.setProperty("startTime", String.valueOf(Instant.parse("2020-03-02T00:00:00Z").toEpochMilli()));
	}

	@TempDir
	Path dir;

	private JsonNode data;

	private AppEngineStandIn gae;

	private CloudExpoClient client;

	@BeforeEach
	void start() throws Exception {
		data = new ObjectMapper().readTree(DATA.replace('\'', '"'));
		gae = new AppEngineStandIn(data);
		gae.start(0);
		client = driver();
	}

	private CloudExpoClient driver() throws Exception {
		Path settings = dir.resolve("settings");
		// The location of CloudExpoClient's classes goes on the tools class path after settings.
		// Backslashes are doubled, as a literal backslash in a properties file needs.
		String classes = new File(CloudExpoClient.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		return DriverLoader.newDriver(settings, "appengine", "url.clientLogin=" + gae.getEndpoint() + "/accounts/ClientLogin\n"
				+ "url.appEngine=" + gae.getEndpoint() + "\nlog.download.sleep.ms=20000\nlog.download.toolsClasspath="
				+ (settings + File.pathSeparator + classes).replace("\\", "\\\\") + "\n",
				"com.zalmerio.cloud.appengine.driver.AppEngineCloudExpoClient");
	}

	@AfterEach
	void stop() {
		client.close();
		gae.stop();
	}

	@Test
	void applicationsMetricsAndADayOfRequestLogsComeBackThroughTheDriver() throws Exception {
		client.connect(login("secret"));

		CloudApplication app = client.getCloudApplications()[0];
		assertEquals("Shop", app.getName());
		assertEquals("2", app.getVersion(), "the last version is taken as the current one");
		assertEquals(Map.of("Requests", "1200"), client.getApplicationMetrics("shop-app").getMeasurements());

		CloudLogDetails requests = client.getLogList(null)[0];
		assertEquals("requestsLog.txt", requests.getLogName());
		CloudLogAdapter adapter = client.getLogAdapter(requests.getLogId(), FROM_MARCH_2);
		Path out = dir.resolve("collected");
		adapter.collect(out.toString(), new CloudLogFilter(-1, -1, null));

		// Collected lines go into one file per day, named with the day as dd_MM_yyyy. Only the
		// start day appears, because the older line precedes startTime.
		assertArrayEquals(new String[] {"zalmerio_app_eng_log_file_02_03_2020.log"}, out.toFile().list());
		List<String> lines = Files.readAllLines(out.resolve("zalmerio_app_eng_log_file_02_03_2020.log"));
		// Two of the three request lines fall on or after startTime, and they are written oldest
		// first, the reverse of their order in DATA.
		assertEquals(2, lines.size());
		assertEquals("1.2.3.4 - - [02/Mar/2020:12:00:00 +0000] GET / 200", lines.get(0), "oldest first, from the start time on");
	}

	@Test
	void aLaterCollectionAppendsOnlyTheLinesAfterTheLastOneCollected() throws Exception {
		client.connect(login("secret"));
		// The log list is asked for per application and version joined by _xplSep_, here version 2
		// of shop-app.
		String logId = client.getLogList("shop-app_xplSep_2")[0].getLogId();
		Path out = dir.resolve("collected");
		client.getLogAdapter(logId, FROM_MARCH_2).collect(out.toString(), new CloudLogFilter(-1, -1, null));

		((ArrayNode) data.path("applications").path(0).path("requests")).insert(0, "1.2.3.4 - - [02/Mar/2020:12:45:00 +0000] GET /pay 200");
		// The new request was inserted at index 0 to keep the list newest first. A second driver
		// then collects into the same folder, and only that line may be appended after /cart.
		CloudExpoClient later = driver();
		later.connect(login("secret"));
		try {
			later.getLogAdapter(logId, FROM_MARCH_2).collect(out.toString(), new CloudLogFilter(-1, -1, null));
		} finally {
			later.close();
		}
		// Field 6 of a space-split line is the request path. The expected list means the file
		// holds /, /cart and /pay in that order, with nothing written twice.
		assertEquals(List.of("/", "/cart", "/pay"), Files.readAllLines(out.resolve("zalmerio_app_eng_log_file_02_03_2020.log"))
				.stream().map(l -> l.split(" ")[6]).collect(Collectors.toList()));
	}

	@Test
	void aCollectionEndingBeforeTheNewestRequestsStopsThere() throws Exception {
		((ArrayNode) data.path("applications").path(0).path("requests")).insert(0, "1.2.3.4 - - [02/Mar/2020:12:45:00 +0000] GET /pay 200");
		client.connect(login("secret"));
		String logId = client.getLogList("shop-app_xplSep_2")[0].getLogId();
		Path out = dir.resolve("collected");
		// This end time falls between the 12:00 and 12:30 requests, so only / may be collected
		// even though /cart and /pay exist.
		long end = Instant.parse("2020-03-02T12:15:00Z").toEpochMilli();
		// The collection must return within 30 seconds, or assertTimeoutPreemptively aborts it and
		// fails the test.
		assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> client.getLogAdapter(logId, FROM_MARCH_2).collect(out.toString(), new CloudLogFilter(-1, end, null)));
		assertEquals(List.of("/"), Files.readAllLines(out.resolve("zalmerio_app_eng_log_file_02_03_2020.log"))
				.stream().map(l -> l.split(" ")[6]).collect(Collectors.toList()));
	}

	@Test
	void anApplicationLogLineWithoutADateIsPassedOver() throws Exception {
		((ArrayNode) data.path("applications").path(0).path("appLog")).add("1.2.3.4 - - [02/Mar/2020:12:30:00 +0000] GET /cart 200")
				.add("\t0:1583152200.000000 cart emptied");
		client.connect(login("secret"));
		// Index 1 of the list is taken as the application log. Of its two added lines, only the
		// one with a bracketed timestamp may reach the file.
		String logId = client.getLogList("shop-app_xplSep_2")[1].getLogId();
		Path out = dir.resolve("collected");
		client.getLogAdapter(logId, FROM_MARCH_2).collect(out.toString(), new CloudLogFilter(-1, -1, null));
		assertEquals(List.of("/cart"), Files.readAllLines(out.resolve("zalmerio_app_eng_log_file_02_03_2020.log"))
				.stream().map(l -> l.split(" ")[6]).collect(Collectors.toList()));
	}

	@Test
	void maintenanceWithoutATimeKeepsTheFolderOfTheConnectedClient() throws Exception {
		client.connect(login("secret"));
		// maintenance is given empty properties, with no time, between connect and collect. The
		// collection must still write both lines of the day.
		client.maintenance(new Properties());
		Path out = dir.resolve("collected");
		client.getLogAdapter(client.getLogList("shop-app_xplSep_2")[0].getLogId(), FROM_MARCH_2).collect(out.toString(), new CloudLogFilter(-1, -1, null));
		assertEquals(2, Files.readAllLines(out.resolve("zalmerio_app_eng_log_file_02_03_2020.log")).size());
	}

	@Test
	void twoApplicationsThroughOneConnectionEachCollectTheirOwnRequestLog() throws Exception {
		((ArrayNode) data.path("applications")).add(new ObjectMapper().readTree(("{'id':'blog-app','versions':['1'],"
				+ "'requests':['5.6.7.8 - - [02/Mar/2020:13:00:00 +0000] GET /blog 200']}").replace('\'', '"')));
		client.connect(login("secret"));
		// Both applications are collected through the one connected client, each into a folder
		// named after its log list key. blog-app's file must hold only its own request.
		for (String app : new String[] {"shop-app_xplSep_2", "blog-app_xplSep_1"}) {
			client.getLogAdapter(client.getLogList(app)[0].getLogId(), FROM_MARCH_2).collect(dir.resolve(app).toString(), new CloudLogFilter(-1, -1, null));
		}
		assertEquals(List.of("/blog"), Files.readAllLines(dir.resolve("blog-app_xplSep_1/zalmerio_app_eng_log_file_02_03_2020.log")).stream()
				.map(l -> l.split(" ")[6]).collect(Collectors.toList()));
	}

	@Test
	void aRefusedLoginConnectsNothing() {
		// The wrong password makes the login answer 403, which the driver wraps in a
		// CloudException. Afterwards the client must still refuse calls.
		CloudException refused = assertThrows(CloudException.class, () -> client.connect(login("wrong")));
		assertEquals("Failed to login to clientLogin in order to authenticate. Response status code: 403", refused.getCause().getMessage());
		assertThrows(CloudException.class, () -> client.getCloudApplications());
	}

	/**
	 * tmpDirectory and rootDirectory sit under the JUnit temporary directory, so each test's files
	 * are removed with it.
	 */
	private Properties login(String password) {
		Properties login = new Properties();
		login.setProperty("email", "admin@example.com");
		login.setProperty("password", password);
		login.setProperty("tmpDirectory", dir.resolve("tmp").toString());
		login.setProperty("rootDirectory", dir.resolve("root").toString());
		return login;
	}
}
