/*
 * Base cloner that gives close an empty body, so subclasses need not write one.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.clone;

public abstract class AbstractDataFlowEventCloner implements DataFlowEventCloner {

    @Override
    public void close() {

    }
}
