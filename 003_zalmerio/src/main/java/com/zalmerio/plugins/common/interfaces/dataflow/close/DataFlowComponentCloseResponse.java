/*
 * Declares an empty class plus one shared instance, OK, meant for reuse.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.close;

public class DataFlowComponentCloseResponse {
    public static final DataFlowComponentCloseResponse OK = new DataFlowComponentCloseResponse();
}
