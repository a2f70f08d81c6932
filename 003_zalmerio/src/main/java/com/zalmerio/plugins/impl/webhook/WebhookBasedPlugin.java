/*
 * Registers a plugin under the id "webhook".
 */
package com.zalmerio.plugins.impl.webhook;

import com.zalmerio.plugins.common.AbstractPlugin;
import com.zalmerio.plugins.common.exception.UnmatchedPluginKeyException;
import com.zalmerio.plugins.common.interfaces.InstanceCreator;
import com.zalmerio.plugins.common.interfaces.PluginId;
import com.zalmerio.plugins.common.interfaces.PluginSubpart;

@PluginId(id = "webhook")
public class WebhookBasedPlugin extends AbstractPlugin {

    @InstanceCreator
    public PluginSubpart createInstance(String subpartId) throws UnmatchedPluginKeyException {
        // Every subpart id, known or not, yields a new WebhookBasedSender, so the declared
        // exception is never thrown here.
        return new WebhookBasedSender();
    }
}
