/*
 * Formats a log event as a BSD syslog line: the priority in angle brackets, a date, the host, then
 * the formatted message, with newlines optionally escaped and a trailing newline optionally added.
 * When useLogHost is set, the message's first parameter replaces the local host name and a numeric
 * second parameter replaces the event time. The Builder collects the settings, and build passes
 * them to the protected constructor.
 */
package com.zalmerio.plugins.impl.forwarders.log4j2.socket.layout;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.layout.SyslogLayout;
import org.apache.logging.log4j.core.net.Facility;
import org.apache.logging.log4j.core.net.Priority;
import org.apache.logging.log4j.core.util.NetUtils;

/**
 * The BSD syslog layout (as log4j2's SyslogLayout) whose host and time may come from the logged message: its first
 * parameter is the host name to send, its second the event time in milliseconds.
 */
public class CustomHostSyslogLayout extends AbstractStringLayout {

	private final Facility facility;
	private final boolean includeNewLine;
	private final String escapeNewLine;
	private final boolean useLogHost;
	/**
	 * SimpleDateFormat is not thread-safe, and this one instance serves every call, which is why
	 * addDate is synchronized.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.ENGLISH);
	/**
	 * Resolved once when the layout is made, then used for every line that takes no host from the
	 * message.
	 */
	private final String localHostname = NetUtils.getLocalHostname();

	protected CustomHostSyslogLayout(final Facility facility, final boolean includeNewLine, final String escapeNL, final boolean useLogHost) {
		super(StandardCharsets.UTF_8);
		this.facility = facility;
		this.includeNewLine = includeNewLine;
		// Quoted so that replaceAll inserts dollar signs and backslashes in the escape text
		// literally rather than reading them as group references.
		this.escapeNewLine = escapeNL == null ? null : Matcher.quoteReplacement(escapeNL);
		this.useLogHost = useLogHost;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	@Override
	public String toSerializable(final LogEvent event) {
		final Object[] params = event.getMessage().getParameters();
		String host = localHostname;
		long time = event.getTimeMillis();
		// Without useLogHost the parameters are ignored. A null first parameter keeps the local
		// host, and a second parameter that is not a Number keeps the event time.
		if (useLogHost && params != null) {
			if (params.length > 0 && params[0] != null) {
				host = params[0].toString();
			}
			if (params.length > 1 && params[1] instanceof Number) {
				time = ((Number) params[1]).longValue();
			}
		}
		final StringBuilder buf = getStringBuilder();
		buf.append('<').append(Priority.getPriority(facility, event.getLevel())).append('>');
		addDate(time, buf);
		buf.append(' ').append(host).append(' ');
		final String message = event.getMessage().getFormattedMessage();
		buf.append(escapeNewLine == null ? message : SyslogLayout.NEWLINE_PATTERN.matcher(message).replaceAll(escapeNewLine));
		if (includeNewLine) {
			buf.append('\n');
		}
		return buf.toString();
	}

	private synchronized void addDate(final long timestamp, final StringBuilder buf) {
		// The date starts at the current end of the buffer, and 'MMM' plus a space takes four
		// characters, so +4 points at the first day digit; for example 'Mar 05 10:00:00' becomes
		// 'Mar  5 10:00:00'.
		final int index = buf.length() + 4;
		buf.append(dateFormat.format(new Date(timestamp)));
		// RFC 3164: a leading space, not a leading zero, on days 1-9
		if (buf.charAt(index) == '0') {
			buf.setCharAt(index, ' ');
		}
	}

	public static class Builder {

		private Facility facility = Facility.LOCAL0;
		private boolean includeNewLine;
		private String escapeNL;
		private boolean useLogHost;

		public Builder setFacility(final Facility facility) {
			this.facility = facility;
			return this;
		}

		public Builder setIncludeNewLine(final boolean includeNewLine) {
			this.includeNewLine = includeNewLine;
			return this;
		}

		public Builder setEscapeNL(final String escapeNL) {
			this.escapeNL = escapeNL;
			return this;
		}

		public Builder setUseLogHost(final boolean useLogHost) {
			this.useLogHost = useLogHost;
			return this;
		}

		public CustomHostSyslogLayout build() {
			return new CustomHostSyslogLayout(facility, includeNewLine, escapeNL, useLogHost);
		}
	}
}
