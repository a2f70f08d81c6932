/*
 * Carries one event and its context into a component's apply call, together with a clone flag that
 * starts as true and can be changed through its setter.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.apply;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

public class DataFlowApplyRequest {

    protected DataFlowEvent event;
    protected DataFlowContext context;
    protected boolean shouldClone = true;

    public DataFlowEvent getEvent() {
        return event;
    }

    public void setEvent(DataFlowEvent event) {
        this.event = event;
    }

    public DataFlowContext getContext() {
        return context;
    }

    public void setContext(DataFlowContext context) {
        this.context = context;
    }

    public boolean isShouldClone() {
        return shouldClone;
    }

    public void setShouldClone(boolean shouldClone) {
        this.shouldClone = shouldClone;
    }
}
