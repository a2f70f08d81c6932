/*
 * Holds the result of a component's apply: the event to pass on, a status and whether the event
 * should be cloned. The static factories build fixed combinations. Continue keeps the event and
 * lets the caller choose cloning, finished keeps the event without cloning, and stop and error
 * drop the event and never clone.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.apply;

import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

public class DataFlowApplyResponse {

    protected DataFlowEvent event;
    protected DataFlowApplyStatus applyStatus;
    /**
     * Starts true for instances made with the constructors, while every static factory sets it
     * explicitly.
     */
    protected boolean shouldClone = true;

    public DataFlowApplyResponse() {

    }

    /**
     * The status stays null until setApplyStatus is called, as with the no-argument constructor.
     */
    public DataFlowApplyResponse(DataFlowEvent event) {
        this.event = event;
    }

    public DataFlowEvent getEvent() {
        return event;
    }

    public void setEvent(DataFlowEvent event) {
        this.event = event;
    }

    public DataFlowApplyStatus getApplyStatus() {
        return applyStatus;
    }

    public void setApplyStatus(DataFlowApplyStatus applyStatus) {
        this.applyStatus = applyStatus;
    }

    public boolean isShouldClone() {
        return shouldClone;
    }

    public void setShouldClone(boolean shouldClone) {
        this.shouldClone = shouldClone;
    }

    public static DataFlowApplyResponse continueWithCloning(DataFlowEvent event) {
        return continueResponse(event, true);
    }

    public static DataFlowApplyResponse continueWithoutCloning(DataFlowEvent event) {
        return continueResponse(event, false);
    }

    /**
     * Shared by both continue factories, which differ only in the clone flag they pass.
     */
    private static DataFlowApplyResponse continueResponse(DataFlowEvent event, boolean shouldClone) {
        DataFlowApplyResponse continueResponse = new DataFlowApplyResponse();
        continueResponse.setApplyStatus(DataFlowApplyStatus.Continue);
        continueResponse.setEvent(event);
        continueResponse.setShouldClone(shouldClone);
        return continueResponse;
    }

    public static DataFlowApplyResponse stop() {
        DataFlowApplyResponse stopResponse = new DataFlowApplyResponse();
        stopResponse.setApplyStatus(DataFlowApplyStatus.Stop);
        stopResponse.setEvent(null);
        stopResponse.setShouldClone(false);
        return stopResponse;
    }

    public static DataFlowApplyResponse finished(DataFlowEvent event) {
        DataFlowApplyResponse finishedResponse  = new DataFlowApplyResponse();
        finishedResponse.setApplyStatus(DataFlowApplyStatus.Finished);
        finishedResponse.setEvent(event);
        finishedResponse.setShouldClone(false);
        return finishedResponse;
    }

    public static DataFlowApplyResponse error() {
        DataFlowApplyResponse errorResponse = new DataFlowApplyResponse();
        errorResponse.setApplyStatus(DataFlowApplyStatus.Error);
        errorResponse.setEvent(null);
        errorResponse.setShouldClone(false);
        return errorResponse;
    }
}
