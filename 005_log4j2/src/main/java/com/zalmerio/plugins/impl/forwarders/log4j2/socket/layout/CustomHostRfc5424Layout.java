package com.zalmerio.plugins.impl.forwarders.log4j2.socket.layout;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.layout.LoggerFields;
import org.apache.logging.log4j.core.layout.Rfc5424Layout;
import org.apache.logging.log4j.core.net.Facility;

/**
 * The RFC 5424 syslog layout (log4j2's Rfc5424Layout) whose host and time may come from the logged message: its first
 * parameter is the host name to send, its second the event time in milliseconds.
 */
public class CustomHostRfc5424Layout extends AbstractStringLayout {

	private final Rfc5424Layout layout;

	protected CustomHostRfc5424Layout(final Rfc5424Layout layout) {
		// Uses the wrapped layout's charset, so the text is encoded as that layout would encode
		// it.
		super(layout.getCharset());
		this.layout = layout;
	}

	/**
	 * Takes the arguments of {@link Rfc5424Layout#createLayout}.
	 */
	public static CustomHostRfc5424Layout createLayout(final Facility facility, final String id, final int enterpriseNumber,
			final boolean includeMDC, final String mdcId, final String mdcPrefix, final String eventPrefix, final boolean newLine,
			final String escapeNL, final String appName, final String msgId, final String excludes, final String includes,
			final String required, final String exceptionPattern, final boolean useTlsMessageFormat, final LoggerFields[] loggerFields,
			final Configuration config) {
		return new CustomHostRfc5424Layout(Rfc5424Layout.createLayout(facility, id, enterpriseNumber, includeMDC, mdcId, mdcPrefix,
				eventPrefix, newLine, escapeNL, appName, msgId, excludes, includes, required, exceptionPattern, useTlsMessageFormat,
				loggerFields, config));
	}

	@Override
	public String toSerializable(final LogEvent event) {
		final Object[] params = event.getMessage().getParameters();
		LogEvent logEvent = event;
		// The time is replaced only when the second parameter is a Number; its long value is taken
		// as epoch milliseconds.
		if (params != null && params.length > 1 && params[1] instanceof Number) {
			logEvent = new Log4jLogEvent.Builder(event).setTimeMillis(((Number) params[1]).longValue()).build();
		}
		final String text = layout.toSerializable(logEvent);
		// Without a first parameter, the host name written by the wrapped layout stays.
		if (params == null || params.length == 0 || params[0] == null) {
			return text;
		}
		// <PRI>VERSION TIMESTAMP HOSTNAME APP-NAME ...: the host name is the third field
		final int timestampStart = text.indexOf(' ') + 1;
		// For "<14>1 TS myhost app ...", timestampStart points at TS, hostStart at "myhost", and
		// hostEnd at the space after it.
		final int hostStart = text.indexOf(' ', timestampStart) + 1;
		final int hostEnd = text.indexOf(' ', hostStart);
		// Only the host field is swapped; the text before and after it, from hostEnd on, is kept
		// as the layout wrote it.
		return text.substring(0, hostStart) + params[0] + text.substring(hostEnd);
	}
}
