/*
 * Registers this plugin under the id "simpleDS". Its instance creator ignores subpartId and
 * returns a new MultiPluginDataSourceDelegate on every call.
 */
package com.zalmerio.plugins.impl.simpleplugin;

import com.zalmerio.plugins.common.AbstractPlugin;
import com.zalmerio.plugins.common.exception.UnmatchedPluginKeyException;
import com.zalmerio.plugins.common.interfaces.InstanceCreator;
import com.zalmerio.plugins.common.interfaces.PluginId;
import com.zalmerio.plugins.common.interfaces.PluginSubpart;

@PluginId(id = "simpleDS")
public class SimplePlugin extends AbstractPlugin {
    @InstanceCreator
    public PluginSubpart createInstance(String subpartId) throws UnmatchedPluginKeyException {
        return new MultiPluginDataSourceDelegate();
    }
}
