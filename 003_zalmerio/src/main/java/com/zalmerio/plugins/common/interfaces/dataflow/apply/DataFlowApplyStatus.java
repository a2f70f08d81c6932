/*
 * Outcomes an apply step can report, set by DataFlowApplyResponse's static factories.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.apply;

public enum DataFlowApplyStatus {
    Continue, Stop, Finished, Error
}
