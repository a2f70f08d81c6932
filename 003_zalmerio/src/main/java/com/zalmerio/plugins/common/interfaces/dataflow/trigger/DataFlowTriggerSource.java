/*
 * Declares no fields or methods of its own.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.trigger;

public class DataFlowTriggerSource {
}
