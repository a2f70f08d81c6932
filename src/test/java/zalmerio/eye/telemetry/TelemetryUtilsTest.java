package zalmerio.eye.telemetry;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import zalmerio.TestRoot;

class TelemetryUtilsTest
{
	@BeforeAll
	static void root()
	{
		TestRoot.init();
	}

	@Test
	void spansArriveAsJsonRecordsAtTheListener() throws Exception
	{
		List<String> received = new CopyOnWriteArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/logeye/api/logger.jsp", exchange -> {
			received.add(exchange.getRequestURI().getQuery() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try
		{
			TelemetryUtils.TELEMETRY_ENABLED = true;
			String url = String.format(TelemetryLogForwarder.URL_PATTERN, "http://127.0.0.1:" + server.getAddress().getPort(), "token1");
			TelemetryUtils.initTelemetry(url);
			OpenTelemetryProvider.instance().createSpan("xplg.test", "span.telemetry-test").addEvent("event.telemetry-test").end();

			long end = System.currentTimeMillis() + 10000;
			while(received.stream().noneMatch(r -> r.contains("span.telemetry-test")) && System.currentTimeMillis() < end) Thread.sleep(20);
			String record = received.stream().filter(r -> r.contains("span.telemetry-test")).findFirst().orElse("");
			assertTrue(record.startsWith("token=token1 "), record);
			assertTrue(record.contains("\"loggerName\" : \"TelemetryLogForwarder\"") || record.contains("\"loggerName\":\"TelemetryLogForwarder\""), record);
			assertTrue(record.contains("event.telemetry-test"), record);
		}
		finally
		{
			server.stop(0);
		}
	}
}
