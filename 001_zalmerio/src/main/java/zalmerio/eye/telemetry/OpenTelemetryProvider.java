/*
 * A lazily built singleton holding an OpenTelemetry SDK whose tracer, meter and logger providers
 * all export through the OTLP JSON logging exporters. Those exporters write through
 * java.util.logging loggers named after their classes; the constructor detaches each of these
 * loggers from its parents and attaches ForwarderHandler, which reposts every record to the log4j
 * logger named TelemetryLogForwarder.NAME. Callers take meters, counters, spans and batch
 * callbacks from instance(); initiated() checks for the instance without creating it.
 */
package zalmerio.eye.telemetry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.message.ObjectMessage;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.opentelemetry.api.metrics.BatchCallback;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableMeasurement;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingLogRecordExporter;
import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingMetricExporter;
import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingSpanExporter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.logs.SdkLoggerProvider;
import io.opentelemetry.sdk.logs.export.SimpleLogRecordProcessor;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import lombok.Getter;
import zalmerio.config.Configuration;

/**
 * The OpenTelemetry SDK of the server. Spans, metrics (every telemetry.metrics.interval ms) and log records are
 * exported as OTLP JSON by the logging exporters; their JUL records are handed, as JSON objects, to the log4j logger
 * of the telemetry log forwarder (TelemetryLogForwarder.NAME), which posts them to the telemetry listener.
 */
public class OpenTelemetryProvider
{
	/**
	 * Created on the first call of instance(); both static methods lock the class, so only one is
	 * ever built.
	 */
	private static OpenTelemetryProvider instance = null;

	@Getter
	protected final OpenTelemetrySdk openTelemetry;
	/**
	 * Held so the loggers stay referenced: java.util.logging keeps loggers weakly, and a collected
	 * one would come back without the forwarding handler.
	 */
	protected final List<java.util.logging.Logger> exporterLoggers = new ArrayList<>();

	public static synchronized boolean initiated()
	{
		return instance != null;
	}

	public static synchronized OpenTelemetryProvider instance()
	{
		if(instance == null) instance = new OpenTelemetryProvider();
		return instance;
	}

	protected OpenTelemetryProvider()
	{
		Handler toForwarder = new ForwarderHandler();
		for(Class<?> c : new Class<?>[]{OtlpJsonLoggingSpanExporter.class, OtlpJsonLoggingLogRecordExporter.class, OtlpJsonLoggingMetricExporter.class})
		{
			java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger(c.getName());
			// Without this, each exported record would also reach the root logger's handlers, such
			// as the console.
			julLogger.setUseParentHandlers(false);
			julLogger.addHandler(toForwarder);
			exporterLoggers.add(julLogger);
		}
		// Defaults to 60000 ms, one export per minute.
		long interval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("telemetry.metrics.interval", 60000L);
		// The simple processors export each span when it ends and each log record when it is
		// emitted; metrics are collected and exported by the periodic reader.
		openTelemetry = OpenTelemetrySdk.builder()
				.setTracerProvider(SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(OtlpJsonLoggingSpanExporter.create())).build())
				.setMeterProvider(SdkMeterProvider.builder()
						.registerMetricReader(PeriodicMetricReader.builder(OtlpJsonLoggingMetricExporter.create()).setInterval(interval, TimeUnit.MILLISECONDS).build())
						.build())
				.setLoggerProvider(SdkLoggerProvider.builder().addLogRecordProcessor(SimpleLogRecordProcessor.create(OtlpJsonLoggingLogRecordExporter.create())).build())
				.build();
	}

	public Meter getMeter(String scope)
	{
		return openTelemetry.getMeter(scope);
	}

	public LongCounter createLongCounter(String scope, String name, String unit, String description)
	{
		return getMeter(scope).counterBuilder(name).setUnit(unit).setDescription(description).build();
	}

	/** A started span of the scope; the caller ends it. */
	public Span createSpan(String scope, String name)
	{
		// The span starts now but is not made current; the caller ends it.
		return openTelemetry.getTracer(scope).spanBuilder(name).startSpan();
	}

	/**
	 * The callback runs at each metric collection, once per export interval, recording into the
	 * given observables.
	 */
	public BatchCallback batchCallback(String scope, Runnable callback, ObservableMeasurement observable, ObservableMeasurement... observables)
	{
		return getMeter(scope).batchCallback(callback, observable, observables);
	}

	/** Hands each exporter record to the forwarder's logger: as a JSON object when it is JSON, else as text. */
	protected static class ForwarderHandler extends Handler
	{
		protected final ObjectMapper mapper = new ObjectMapper();

		@Override
		public void publish(LogRecord record)
		{
			// The raw message of the record, without parameter substitution.
			String text = record.getMessage();
			Object message;
			try
			{
				// A JSON object becomes a Map, so the ObjectMessage carries its structure rather
				// than a string.
				message = mapper.readValue(text, Map.class);
			}
			catch(Exception e)
			{
				// Anything that is not a JSON object, plain text or an array alike, is forwarded
				// as text.
				message = text;
			}
			// Every record goes out at INFO, whatever its JUL level.
			LogManager.getLogger(TelemetryLogForwarder.NAME).info(new ObjectMessage(message));
		}

		/**
		 * Nothing is buffered, so flush and close have no work.
		 */
		@Override
		public void flush()
		{
		}

		@Override
		public void close()
		{
		}
	}
}
