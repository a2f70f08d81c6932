/*
 * Turns telemetry on, sends one span event and one forwarded log event to the program's own HTTP
 * listener, and reads both back from the listener's store. In between, it posts with an unknown
 * token and checks that the post is refused with 403 and that no new listener directory appears.
 */
package zalmerio.eye.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.message.ObjectMessage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.store.collection.listeners.HttpListenerMultiStoreDataSourceReader;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.listeners.ListenersManagerHelper;

class TelemetryUtilsTest
{
	@BeforeAll
	static void root()
	{
		TestRoot.init();
	}

	@Test
	void telemetryIsStoredByTheProgramsListenerAndReadBackAndAnUnknownTokenIsRefused() throws Exception
	{
		// The global flag is reset in finally, so other tests run with telemetry off.
		TelemetryUtils.TELEMETRY_ENABLED = true;
		try
		{
			SiteManagment.getInstance(); // the program's web server on its HTTP port
			// orElseThrow fails the test if no listener URL is available.
			String url = TelemetryUtils.getTelemetryListenerUrl().orElseThrow();
			TelemetryUtils.initTelemetry(url);
			OpenTelemetryProvider.instance().createSpan("xplg.flux.data-sync", "job.telemetry-test").addEvent("event.data-sync.start").end();
			// Sending to the forwarder's logger name routes this map through the telemetry
			// listener as an event with a scope and a source node id.
			LogManager.getLogger(TelemetryLogForwarder.NAME).info(new ObjectMessage(
					Map.of("event", "event.data-sync.end", "attributes", Map.of("scope", "xplg.flux.data-sync", "sourceNodeId", "node-7"))));

			File listeners = new File(ListenersManagerHelper.getDefaultListenerDirectory("")).getParentFile();
			List<String> stored = Arrays.asList(listeners.list());
			// The token in the URL is replaced with "unknown", while everything else about the
			// request is kept the same.
			HttpURLConnection refused = (HttpURLConnection)new URL(url.replaceAll("token=.*", "token=unknown")).openConnection();
			refused.setRequestMethod("POST");
			refused.setDoOutput(true);
			refused.getOutputStream().write("{\"loggerName\":\"TelemetryLogForwarder\",\"message\":{}}".getBytes());
			assertEquals(403, refused.getResponseCode());
			// The listener directories are listed before and after the refused post, and the two
			// lists must match.
			assertEquals(stored, Arrays.asList(listeners.list()));

			String id = TelemetryUtils.LISTENER_ACCOUNT_ID;
			HttpListenerMultiStoreDataSourceReader reader = new HttpListenerMultiStoreDataSourceReader();
			// The reader reads the *.log files in the default directory of the telemetry listener
			// account as UTF-8.
			reader.setLinearDs(new MultiFilesDataSource(ListenersManagerHelper.getDefaultListenerDirectory(id), "*.log", "UTF-8"));
			reader.setLbmId(ListenersManager.INTERNAL_LISTENER_PREFIX + id);
			reader.setListenerAccountInfoId(id);
			List<String> records = reader.initCollection().getPackets().stream().map(p -> (String)p.getDataSourceResult().getValue()).collect(Collectors.toList());
			// Two records are expected: the span with its start event first, then the data-sync
			// end event.
			assertEquals(2, records.size(), records.toString());
			assertTrue(records.get(0).startsWith("XPLG:[") && records.get(0).contains("\"loggerName\":\"TelemetryLogForwarder\""), records.get(0));
			assertTrue(records.get(0).contains("job.telemetry-test") && records.get(0).contains("event.data-sync.start"), records.get(0));
			// The stored end event gains a type, a readable name and a source node name taken from
			// sourceNodeId.
			assertTrue(records.get(1).contains("\"eventType\":\"lifecycle\"") && records.get(1).contains("\"eventName\":\"Data sync ended\"")
					&& records.get(1).contains("\"sourceNodeName\":\"node-7\""), records.get(1));
		}
		finally
		{
			TelemetryUtils.TELEMETRY_ENABLED = false;
		}
	}
}
