/*
 * Describes one event to be cloned within its context. Four flags, all false by default, choose
 * which parts to clone: meta, original data, event data and the result. Components adjust these
 * flags in updateCloneRequest; the transform base class does this by setting cloneResult after
 * calling its superclass.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.clone;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

public class DataFlowComponentCloneRequest {

    protected DataFlowEvent origEvent;
    protected DataFlowContext context;

    /**
     * Each flag starts false and is changed only through its setter.
     */
    protected boolean cloneMeta = false;
    protected boolean cloneOrigData = false;
    protected boolean cloneEventData = false;
    protected boolean cloneResult = false;

    /**
     * Both arguments are stored as given, without null checks.
     */
    public DataFlowComponentCloneRequest(DataFlowEvent origEvent, DataFlowContext context) {
        this.origEvent = origEvent;
        this.context = context;
    }

    public DataFlowEvent getOrigEvent() {
        return origEvent;
    }

    public void setOrigEvent(DataFlowEvent origEvent) {
        this.origEvent = origEvent;
    }

    public DataFlowContext getContext() {
        return context;
    }

    public void setContext(DataFlowContext context) {
        this.context = context;
    }

    public boolean isCloneMeta() {
        return cloneMeta;
    }

    public void setCloneMeta(boolean cloneMeta) {
        this.cloneMeta = cloneMeta;
    }

    public boolean isCloneOrigData() {
        return cloneOrigData;
    }

    public void setCloneOrigData(boolean cloneOrigData) {
        this.cloneOrigData = cloneOrigData;
    }

    public boolean isCloneEventData() {
        return cloneEventData;
    }

    public void setCloneEventData(boolean cloneEventData) {
        this.cloneEventData = cloneEventData;
    }

    public boolean isCloneResult() {
        return cloneResult;
    }

    public void setCloneResult(boolean cloneResult) {
        this.cloneResult = cloneResult;
    }
}
