/*
 * Checks that MetricRecorder writes metrics and events as JSON messages on two log4j loggers,
 * "metricinfo" and "metricevent". The test first attaches a capturing appender to each logger,
 * then calls the recorder, then parses each captured message with Jackson and compares its fields.
 * The metric's timestamp is compared with the wall clock in nanoseconds.
 */
package zalmerio.eye.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.TestRoot;

class MetricRecorderTest
{
	/**
	 * Runs once before the test: the test root is set up before the Configuration singleton is
	 * first requested.
	 */
	@BeforeAll
	static void root()
	{
		TestRoot.init();
		zalmerio.config.Configuration.getInstance();
	}

	/**
	 * Attaches an in-memory appender to the named log4j-core logger and returns the live list it
	 * fills with each formatted message. A CopyOnWriteArrayList lets appends made on logging
	 * threads be read safely by the test thread. The appender is never detached, so the list keeps
	 * growing for the rest of the JVM.
	 */
	static List<String> capture(String loggerName)
	{
		List<String> lines = new CopyOnWriteArrayList<>();
		AbstractAppender appender = new AbstractAppender("capture-" + loggerName, null, null, true, Property.EMPTY_ARRAY)
		{
			@Override
			public void append(LogEvent event)
			{
				lines.add(event.getMessage().getFormattedMessage());
			}
		};
		// log4j does not deliver events to an appender that has not been started.
		appender.start();
		((Logger)LogManager.getLogger(loggerName)).addAppender(appender);
		return lines;
	}

	@Test
	void metricsAndEventsAreWrittenAsJson() throws Exception
	{
		List<String> metrics = capture("metricinfo");
		List<String> events = capture("metricevent");
		MetricRecorder recorder = MetricRecorder.getInstance();
		recorder.logMetric(MetricRecorder.MetricInfo.builder().metric("files.synced").value(3).build());
		recorder.logEvent(MetricRecorder.MetricEvent.builder().event("sync.end").eventName("Sync ended").attributes(Map.of("scope", "flux")).build());

		assertEquals(1, metrics.size());
		Map<?, ?> metric = new ObjectMapper().readValue(metrics.get(0), Map.class);
		assertEquals("files.synced", metric.get("metric"));
		// Jackson reads a small JSON integer back as an Integer, so it equals the int literal 3.
		assertEquals(3, metric.get("value"));
		// Milliseconds become nanoseconds, for example 1,000 ms becomes 1,000,000,000 ns, so the
		// clock can be compared with timeUnixNano.
		long nowNano = System.currentTimeMillis() * 1000000L;
		// The tolerance of 60,000,000,000 ns allows the timestamp to be up to 60 seconds away from
		// now in either direction.
		assertTrue(Math.abs(nowNano - ((Number)metric.get("timeUnixNano")).longValue()) < 60_000_000_000L);
		Map<?, ?> event = new ObjectMapper().readValue(events.get(0), Map.class);
		assertEquals("Sync ended", event.get("eventName"));
		assertEquals("flux", ((Map<?, ?>)event.get("attributes")).get("scope"));
	}
}
