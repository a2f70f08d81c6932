/*
 * Contract for cloners: a per-data-flow check of whether cloning is needed, the clone operation
 * itself, and close.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.clone;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;

public interface DataFlowEventCloner {

    boolean isCloneNeeded(DataFlow dataFlow);
    DataFlowComponentCloneResponse cloneEvent(DataFlowComponentCloneRequest request);
    /**
     * AbstractDataFlowEventCloner supplies an empty implementation.
     */
    void close();

}
