/*
 * Kinds of complex function that an operation can report.
 */
package com.zalmerio.plugins.common.interfaces.functions.complex;

public enum ComplexFunctionType {
    FUNCTION,
    ANOMALY
}
