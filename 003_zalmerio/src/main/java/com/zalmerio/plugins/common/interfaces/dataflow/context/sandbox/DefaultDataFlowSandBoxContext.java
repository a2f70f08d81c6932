/*
 * Holds Serializable values by key in memory, in two layers. With no source in the info, a value
 * lives in this object's own map. With a source, it lives in a child context kept per source
 * string, so one key under two sources holds two separate values. Nothing here removes entries,
 * and close() does nothing.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DefaultDataFlowSandBoxContext implements DataFlowSandBoxContext {
    protected Map<String, Serializable> extendedDataCache = new HashMap<>();
    protected Map<String, DataFlowSandBoxContext> sourceExtendedDataCache = new HashMap<>();

    protected DataFlowSandBoxContext createDataFlowSandBoxContext() {
        return new DefaultDataFlowSandBoxContext();
    }

    /** the context of the given source, made on first use */
    private DataFlowSandBoxContext getSourceContext(String source) {
        // Children are made on first read as well as on first write, so reading an unknown source
        // adds an empty child.
        DataFlowSandBoxContext dataFlowSandBoxContext = sourceExtendedDataCache.get(source);
        if (dataFlowSandBoxContext == null) {
            dataFlowSandBoxContext = new DefaultDataFlowSandBoxContext();
            sourceExtendedDataCache.put(source, dataFlowSandBoxContext);
        }
        return dataFlowSandBoxContext;
    }

    @Override
    public Serializable getData(SandBoxContextDataInfo info, String key) {
        String source = info.getSource();
        if (source != null) {
            DataFlowSandBoxContext dataFlowSandBoxContext = getSourceContext(source);
            // look up in the per-source context, then restore the caller's source
            try {
                // Clearing the source makes the child use its own map rather than open a
                // grandchild for the same source. The finally block restores it so the caller's
                // info looks unchanged.
                info.setSource(null);
                Serializable ser = dataFlowSandBoxContext.getData(info, key);
                return ser;
            } finally {
                info.setSource(source);
            }
        } else {
            return extendedDataCache.get(key);
        }

    }

    @Override
    public void addData(SandBoxContextDataInfo info, String key, Serializable value) {
        String source = info.getSource();
        if (source != null) {
            DataFlowSandBoxContext dataFlowSandBoxContext = getSourceContext(source);
            // store in the per-source context, then restore the caller's source
            try {
                info.setSource(null);
                dataFlowSandBoxContext.addData(info, key, value);
            } finally {
                info.setSource(source);
            }
        } else {
            extendedDataCache.put(key, value);
        }
    }


    @Override
    public void close() {

    }
}
