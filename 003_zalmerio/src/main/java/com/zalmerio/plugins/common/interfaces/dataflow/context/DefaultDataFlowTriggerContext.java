/*
 * Keeps listeners in a map from trigger type to a set of listeners, created on the first add.
 * Registering with no types files a listener under All. trigger() calls the union of the listeners
 * for the event's own type and those under All. close() empties the map, and later adds refill it.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context;

import com.zalmerio.plugins.common.interfaces.dataflow.listener.DataFlowAddListenerRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.listener.DataFlowListener;
import com.zalmerio.plugins.common.interfaces.dataflow.listener.DataFlowListenerException;
import com.zalmerio.plugins.common.interfaces.dataflow.listener.DataFlowRemoveListenerRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.trigger.DataFlowTriggerEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DefaultDataFlowTriggerContext implements DataFlowTriggerContext {
    /**
     * Used when a request names no types; a listener under All is called for every trigger type.
     */
    public static final List<DataFlowTriggerType> ALL_TRIGGER_TYPES = Collections.singletonList(DataFlowTriggerType.All);
    protected Map<DataFlowTriggerType, Collection<DataFlowListener>> typeToListener;

    public DefaultDataFlowTriggerContext() {
    }

    @Override
    public void addListener(DataFlowAddListenerRequest addListenerRequest) {
        DataFlowListener listener = addListenerRequest.getListener();
        Collection<DataFlowTriggerType> triggerTypes = addListenerRequest.getTriggerTypes();

        if (typeToListener == null) {
            typeToListener = new HashMap<>();
        }
        if (triggerTypes == null || triggerTypes.isEmpty()) {
            triggerTypes = ALL_TRIGGER_TYPES;
        }

        for (DataFlowTriggerType triggerType : triggerTypes) {
            Collection<DataFlowListener> dataFlowListeners = typeToListener.get(triggerType);
            if (dataFlowListeners == null) {
                // A HashSet holds each listener once per type, so a repeated add for the same type
                // has no effect; this relies on the listener's equals and hashCode.
                dataFlowListeners = new HashSet<>();
                typeToListener.put(triggerType, dataFlowListeners);
            }
            dataFlowListeners.add(listener);
        }
    }

    @Override
    public void removeListener(DataFlowRemoveListenerRequest removeListenerRequest) {
        if (typeToListener == null || typeToListener.isEmpty()) return;

        DataFlowListener listener = removeListenerRequest.getListener();
        Collection<DataFlowTriggerType> triggerTypes = removeListenerRequest.getTriggerTypes();

        // With no types given only the All entry is touched, so a listener added under specific
        // types stays registered there.
        if (triggerTypes == null || triggerTypes.isEmpty()) {
            triggerTypes = ALL_TRIGGER_TYPES;
        }

        for (DataFlowTriggerType triggerType : triggerTypes) {
            Collection<DataFlowListener> dataFlowListeners = typeToListener.get(triggerType);
            if (dataFlowListeners == null || dataFlowListeners.isEmpty()) continue;
            dataFlowListeners.remove(listener);
        }
    }

    @Override
    public void trigger(DataFlowTriggerEvent triggerEvent) throws DataFlowListenerException {
        if (typeToListener == null || typeToListener.isEmpty()) return;

        DataFlowTriggerType triggerType = triggerEvent.getTriggerType();
        // Copying into a new set merges both groups without duplicates and keeps listener calls
        // from changing the set being looped over. Example: L1 is under Apply and All and L2 is
        // under All; an Apply event calls L1 and L2 once each, in hash order.
        Collection<DataFlowListener> dataFlowListeners = new HashSet<>();
        Collection<DataFlowListener> typeListeners = typeToListener.get(triggerType);
        if (typeListeners != null) dataFlowListeners.addAll(typeListeners);
        Collection<DataFlowListener> allListeners = typeToListener.get(DataFlowTriggerType.All);
        if (allListeners != null) dataFlowListeners.addAll(allListeners);
        if (dataFlowListeners.isEmpty()) return;

        // The first listener that throws stops the loop, and the remaining listeners are not
        // called.
        for (DataFlowListener dataFlowListener : dataFlowListeners) {
            dataFlowListener.trigger(triggerEvent);
        }
    }

    @Override
    public void close() {
        if (typeToListener == null) return;
        typeToListener.clear();
    }
}
