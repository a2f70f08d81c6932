/*
 * Runs the OTLP extraction handler with the shipped type and name mappings. A metric from the
 * telemetry forwarder gains its type, its readable name and a node name. A line from any other
 * logger comes back unchanged.
 */
package zalmerio.eye.telemetry.listener.hadnler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;

class GeneralListenerRecordHandlerExtractionOTLPTest
{
	@Test
	void telemetryMetricsGetNodeNamesAndTheirShippedTypeAndName() throws Exception
	{
		TestRoot.init(); // the shipped mappings of conf/listeners/handlers/system
		GeneralListenerRecordHandlerExtractionOTLP handler = new GeneralListenerRecordHandlerExtractionOTLP();
		// Both metrics and events read their types from the same type mapping file and their names
		// from the same name mapping file.
		handler.setMetricTypePath("otlpTypes.properties");
		handler.setMetricNamePath("otlpNames.properties");
		handler.setEventTypePath("otlpTypes.properties");
		handler.setEventNamePath("otlpNames.properties");
		GeneralListenerHandlerData data = new GeneralListenerHandlerData();

		// The metric line comes from TelemetryLogForwarder and carries a scope and a source node
		// id.
		JSONObject metric = message(handler.extractCurrentData(data,
				"{\"loggerName\":\"TelemetryLogForwarder\",\"message\":{\"metric\":\"system.io.bytes.write\",\"attributes\":{\"scope\":\"xplg.flux.data-sync\",\"sourceNodeId\":\"node-7\"}}}"));
		assertEquals("counter", metric.get("metricType"));
		assertEquals("Bytes written", metric.get("metricName"));
		// sourceNodeId "node-7" is given back as sourceNodeName.
		assertEquals("node-7", ((JSONObject)metric.get("attributes")).get("sourceNodeName"));

		String other = "{\"loggerName\":\"other\",\"message\":{\"metric\":\"files.synced\"}}";
		// With another logger name, the input string is returned as it was.
		assertEquals(other, handler.extractCurrentData(data, other));
	}

	static JSONObject message(String json) throws Exception
	{
		// Parses the handler's JSON output and returns its message object.
		return (JSONObject)((JSONObject)new JSONParser().parse(json)).get("message");
	}
}
