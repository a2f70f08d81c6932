/*
 * Bundles five helpers used together in a data flow: an event data extractor, a trigger context, a
 * sandbox, a logging context and an event cloner. Each is a protected field with a plain getter
 * and setter, so subclasses may assign them directly. Any of them may be left null. close() is the
 * single place that shuts them all down.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context;

import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowEventCloner;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.DataFlowLoggingContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox.DataFlowSandBoxContext;

public class DataFlowContext {
    protected DataFlowEventDataExtractor dataExtractor;
    protected DataFlowTriggerContext triggerContext;
    protected DataFlowSandBoxContext sandBox;
    protected DataFlowLoggingContext loggingContext;
    protected DataFlowEventCloner eventCloner;


    /**
     * Closes the helpers in field order and skips null fields. If one close throws, the later ones
     * stay open. The fields keep their references afterwards, so the getters still return the
     * closed objects.
     */
    public void close(){
        if(dataExtractor != null){
            dataExtractor.close();
        }
        if(triggerContext != null){
            triggerContext.close();
        }
        if(sandBox != null){
            sandBox.close();
        }
        if(loggingContext != null){
            loggingContext.close();
        }
        if(eventCloner != null){
            eventCloner.close();
        }
    }


    public DataFlowEventDataExtractor getDataExtractor() {
        return dataExtractor;
    }

    public void setDataExtractor(DataFlowEventDataExtractor dataExtractor) {
        this.dataExtractor = dataExtractor;
    }

    public DataFlowTriggerContext getTriggerContext() {
        return triggerContext;
    }

    public void setTriggerContext(DataFlowTriggerContext triggerContext) {
        this.triggerContext = triggerContext;
    }

    public DataFlowSandBoxContext getSandBox() {
        return sandBox;
    }

    public void setSandBox(DataFlowSandBoxContext sandBox) {
        this.sandBox = sandBox;
    }

    public DataFlowLoggingContext getLoggingContext() {
        return loggingContext;
    }

    public void setLoggingContext(DataFlowLoggingContext loggingContext) {
        this.loggingContext = loggingContext;
    }

    public DataFlowEventCloner getEventCloner() {
        return eventCloner;
    }

    public void setEventCloner(DataFlowEventCloner eventCloner) {
        this.eventCloner = eventCloner;
    }
}
