/*
 * Four logging levels; their ordinals run from ERROR at 0 to DEBUG at 3.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context.logging;

public enum LoggingLevel {
    ERROR,WARN,INFO,DEBUG
}
