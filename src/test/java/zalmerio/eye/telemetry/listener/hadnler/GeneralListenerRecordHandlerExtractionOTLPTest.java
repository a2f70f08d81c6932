package zalmerio.eye.telemetry.listener.hadnler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;

class GeneralListenerRecordHandlerExtractionOTLPTest
{
	@Test
	void telemetryRecordsGetNodeNamesAndMetricAndEventNames() throws Exception
	{
		Path system = TestRoot.init().resolve("conf/listeners/handlers/system");
		Files.createDirectories(system);
		Files.writeString(system.resolve("otlpTypes.properties"), "flux.files.synced=counter\nsync.end=lifecycle\n");
		Files.writeString(system.resolve("otlpNames.properties"), "files.synced=Files synced\nflux.sync.end=Sync ended\n");
		GeneralListenerRecordHandlerExtractionOTLP handler = new GeneralListenerRecordHandlerExtractionOTLP();
		handler.setMetricTypePath("otlpTypes.properties");
		handler.setMetricNamePath("otlpNames.properties");
		handler.setEventTypePath("otlpTypes.properties");
		handler.setEventNamePath("otlpNames.properties");
		GeneralListenerHandlerData data = new GeneralListenerHandlerData();

		JSONObject metric = message(handler.extractCurrentData(data,
				"{\"loggerName\":\"TelemetryLogForwarder\",\"message\":{\"metric\":\"files.synced\",\"attributes\":{\"scope\":\"flux\",\"sourceNodeId\":\"node-7\"}}}"));
		assertEquals("counter", metric.get("metricType"));
		assertEquals("Files synced", metric.get("metricName"));
		assertEquals("node-7", ((JSONObject)metric.get("attributes")).get("sourceNodeName"));

		JSONObject event = message(handler.extractCurrentData(data,
				"{\"loggerName\":\"TelemetryLogForwarder\",\"message\":{\"event\":\"sync.end\",\"attributes\":{\"scope\":\"flux\"}}}"));
		assertEquals("lifecycle", event.get("eventType"));
		assertEquals("Sync ended", event.get("eventName"));

		String other = "{\"loggerName\":\"other\",\"message\":{\"metric\":\"files.synced\"}}";
		assertEquals(other, handler.extractCurrentData(data, other));
	}

	static JSONObject message(String json) throws Exception
	{
		return (JSONObject)((JSONObject)new JSONParser().parse(json)).get("message");
	}
}
