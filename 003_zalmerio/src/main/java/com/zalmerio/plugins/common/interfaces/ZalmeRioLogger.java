/*
 * Logging contract with error, warn, info and debug levels, each taking a message with or without
 * a Throwable.
 */
package com.zalmerio.plugins.common.interfaces;

public interface ZalmeRioLogger {

	public abstract void error(String message, Throwable e);

	public abstract void error(String message);

	public abstract void warn(String message,  Throwable e);

	public abstract void warn(String message);

	public abstract void info(String message, Throwable e);

	public abstract void info(String message);

	public abstract void debug(String message, Throwable e);

	public abstract void debug(String message);

}
