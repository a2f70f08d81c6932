/*
 * Gives tests a plugin subpart built the way the running program builds one.
 */
package com.zalmerio.plugins.impl;

import com.zalmerio.plugins.common.interfaces.PluginSubpart;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;
import zalmerio.TestRoot;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;

/** Creates a subpart of a shipped plugin (root/plugins/system/<pluginId>) through the program's plugin host. */
public final class PluginHost {

    public static PluginSubpart create(String pluginId, String configuration) throws Exception {
        // The test root is prepared on every call, before the plugin manager is asked. The plugin
        // id fills both parts of the key, and the configuration is read as JSON.
        TestRoot.init();
        return PluginManager.getInstance().createInitializedSubpart(new PluginKey(pluginId, pluginId), configuration,
                ConfigurationFileType.JSON);
    }
}
