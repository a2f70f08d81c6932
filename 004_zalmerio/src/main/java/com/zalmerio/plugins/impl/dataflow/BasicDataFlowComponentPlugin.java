/*
 * Registers a plugin under the id dataflow_component whose instance creator hands out a new
 * PluginDataFlowComponentFactory on each call, whatever subpart id it is given.
 */
package com.zalmerio.plugins.impl.dataflow;

import com.zalmerio.plugins.common.AbstractPlugin;
import com.zalmerio.plugins.common.exception.UnmatchedPluginKeyException;
import com.zalmerio.plugins.common.interfaces.InstanceCreator;
import com.zalmerio.plugins.common.interfaces.PluginId;
import com.zalmerio.plugins.common.interfaces.PluginSubpart;
import com.zalmerio.plugins.common.interfaces.dataflow.PluginDataFlowComponentFactory;

@PluginId(id = "dataflow_component")
public class BasicDataFlowComponentPlugin extends AbstractPlugin {

    @InstanceCreator
    public PluginSubpart createInstance(String subpartId) throws UnmatchedPluginKeyException {
        // subpartId is never examined, so every id gets a fresh factory and this method never
        // throws UnmatchedPluginKeyException.
        return new PluginDataFlowComponentFactory();
    }

}
