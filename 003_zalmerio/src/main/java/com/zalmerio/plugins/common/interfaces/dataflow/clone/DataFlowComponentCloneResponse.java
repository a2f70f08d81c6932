/*
 * Pairs an original event with its clone, the value returned by DataFlowEventCloner.cloneEvent.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.clone;

import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

public class DataFlowComponentCloneResponse {

    protected DataFlowEvent origEvent = null;
    protected DataFlowEvent clonedEvent = null;

    /**
     * Both fields store whatever is passed in, so a null clone is kept as null.
     */
    public DataFlowComponentCloneResponse(DataFlowEvent origEvent, DataFlowEvent clonedEvent) {
        this.origEvent = origEvent;
        this.clonedEvent = clonedEvent;
    }

    public DataFlowEvent getOrigEvent() {
        return origEvent;
    }

    public void setOrigEvent(DataFlowEvent origEvent) {
        this.origEvent = origEvent;
    }

    public DataFlowEvent getClonedEvent() {
        return clonedEvent;
    }

    public void setClonedEvent(DataFlowEvent clonedEvent) {
        this.clonedEvent = clonedEvent;
    }
}
