/*
 * Holds one statistic record, made of a LoggingLevel, a source string and a data string. They are
 * set in the constructor and can be changed through setters. It is the value that
 * DataFlowLoggingContext.stat() receives.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context.logging;

public class DataFlowStat {
    protected LoggingLevel level;
    protected String source;
    protected String dataObj;

    public DataFlowStat(LoggingLevel level, String source, String dataObj) {
        this.level = level;
        this.source = source;
        this.dataObj = dataObj;
    }

    public LoggingLevel getLevel() {
        return level;
    }

    public void setLevel(LoggingLevel level) {
        this.level = level;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDataObj() {
        return dataObj;
    }

    public void setDataObj(String dataObj) {
        this.dataObj = dataObj;
    }
}
