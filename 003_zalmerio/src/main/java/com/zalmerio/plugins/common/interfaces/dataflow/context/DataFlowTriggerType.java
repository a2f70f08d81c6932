/*
 * Lists the trigger kinds; the trigger context treats All as a catch-all.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context;

public enum DataFlowTriggerType {
    All,
    Init,
    Apply,
    Close,
    AddTreeComponent,
    Error,
    Log
}
