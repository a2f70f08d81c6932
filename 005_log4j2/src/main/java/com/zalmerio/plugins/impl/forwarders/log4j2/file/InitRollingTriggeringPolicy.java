package com.zalmerio.plugins.impl.forwarders.log4j2.file;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.rolling.AbstractTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;

/**
 * Rolls the file over once, when the rolling appender is initialized (so that the rollover strategy runs at start).
 */
public class InitRollingTriggeringPolicy extends AbstractTriggeringPolicy {

	public static InitRollingTriggeringPolicy createPolicy() {
		return new InitRollingTriggeringPolicy();
	}

	@Override
	public void initialize(final RollingFileManager manager) {
		// Rolls over as soon as the manager is set up, so the rollover strategy runs on an
		// existing file at start.
		manager.rollover();
	}

	@Override
	public boolean isTriggeringEvent(final LogEvent logEvent) {
		// This policy never triggers on a log event; its only rollover is the one at start.
		return false;
	}
}
