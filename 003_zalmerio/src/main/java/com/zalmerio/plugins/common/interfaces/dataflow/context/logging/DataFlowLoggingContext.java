/*
 * Declares a logger with level checks for messages and for DataFlowStat records, plus close().
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context.logging;

public interface DataFlowLoggingContext {
    void log(String message, LoggingLevel level, Throwable throwable);

    boolean isLogEnabled(LoggingLevel level);

    void stat(DataFlowStat stat);

    boolean isStatLogEnabled(LoggingLevel level);

    void close();
}
