/*
 * Declares a key-value store of Serializable data, addressed by a SandBoxContextDataInfo and a
 * key, with close().
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox;

import java.io.Serializable;

public interface DataFlowSandBoxContext {

    Serializable getData(SandBoxContextDataInfo info, String key);

    void addData(SandBoxContextDataInfo info, String key, Serializable data);

    void close();
}
