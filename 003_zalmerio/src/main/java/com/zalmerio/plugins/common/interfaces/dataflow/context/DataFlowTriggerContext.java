/*
 * Declares a listener registry. Listeners are added and removed through request objects, and
 * trigger() hands a DataFlowTriggerEvent on and may throw DataFlowListenerException. close() ends
 * the registry; DefaultDataFlowTriggerContext gives a map-based version.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context;

import com.zalmerio.plugins.common.interfaces.dataflow.listener.DataFlowAddListenerRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.listener.DataFlowListenerException;
import com.zalmerio.plugins.common.interfaces.dataflow.listener.DataFlowRemoveListenerRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.trigger.DataFlowTriggerEvent;

public interface DataFlowTriggerContext {

    void addListener(DataFlowAddListenerRequest addListenerRequest);
    void removeListener(DataFlowRemoveListenerRequest removeListenerRequest);
    void trigger(DataFlowTriggerEvent triggerEvent) throws DataFlowListenerException;
    void close();
}
