/*
 * Log4j lifecycle component that, on start, builds an HTTP appender posting JSON-formatted events
 * to the listener URL and attaches it to the logger with the given name at the configured level.
 * It also removes every handler from the java.util.logging loggers named after the given classes
 * and stops them passing records to parent handlers. Stopping it stops the appender before the
 * lifecycle state changes.
 */
package zalmerio.eye.telemetry;

import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Future;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.AbstractLifeCycle;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.HttpAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.JsonLayout;
import org.apache.logging.log4j.jul.DefaultLevelConverter;

/**
 * Lombok generates a constructor taking name, listenerUrl and loggers in declaration order, with
 * null checks. level keeps INFO unless the setter is called before start.
 */
@RequiredArgsConstructor
public class TelemetryLogForwarder extends AbstractLifeCycle {

	public static final String NAME = "TelemetryLogForwarder";
	public static final String LISTENER_URL = "listenerUrl";
	/**
	 * The first placeholder takes the base URL and the second takes the listener token.
	 */
	public static final String URL_PATTERN = "%s/logeye/api/logger.jsp?token=%s";
	static DefaultLevelConverter levelConverter = new DefaultLevelConverter();

	@NonNull private String name;
	@NonNull private URL listenerUrl;
	@NonNull private Class<?>[] loggers;
	@Getter @Setter
	private Level level = Level.INFO;

	private HttpAppender appender = null;

	@Override
	public void start() {
		LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = loggerContext.getConfiguration();

		Logger log4jLogger = loggerContext.getLogger(name);
		JsonLayout layout = JsonLayout.newBuilder()
				.setObjectMessageAsJsonObject(true)
				.setConfiguration(configuration)
				.build();

		appender = HttpAppender.newBuilder()
				.setName(name)
				.setLayout(layout)
				.setConfiguration(configuration)
				.setIgnoreExceptions(false)
				.setUrl(listenerUrl)
				.build();
		appender.start();
		log4jLogger.addAppender(appender);
		// The level is applied only here, so calling setLevel after start does not change the
		// logger.
		log4jLogger.setLevel(level);

		// detach the exporters' JUL loggers from their console handlers
		for (Class<?> logger: loggers) {
			java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger(logger.getName());
			Arrays.stream(julLogger.getHandlers()).forEach(julLogger::removeHandler);
			// Without this, records would still flow up to the parent's console handlers even
			// after the loggers' own handlers are removed.
			julLogger.setUseParentHandlers(false);
		}

		super.start();
	}

	@Override
	protected boolean stop(Future<?> future) {
		appender.stop();
		return super.stop(future);
	}

}
