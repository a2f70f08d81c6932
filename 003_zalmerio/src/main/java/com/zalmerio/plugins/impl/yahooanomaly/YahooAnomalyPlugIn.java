/*
 * Registers the plug-in as "yahoo_anomaly". Subpart ids ending in "function", and a null id, yield
 * the complex function operation; every other id yields YahooAnomalyFunctionOperation.
 */
package com.zalmerio.plugins.impl.yahooanomaly;

import com.zalmerio.plugins.common.AbstractPlugin;
import com.zalmerio.plugins.common.exception.UnmatchedPluginKeyException;
import com.zalmerio.plugins.common.interfaces.InstanceCreator;
import com.zalmerio.plugins.common.interfaces.PluginId;
import com.zalmerio.plugins.common.interfaces.PluginSubpart;

@PluginId(id = "yahoo_anomaly")
public class YahooAnomalyPlugIn extends AbstractPlugin {
    ///////////////////////////////////////////////////
    // instance methods
    ///////////////////////////////////////////////////
    @InstanceCreator
    public PluginSubpart createInstance(String subpartId) throws UnmatchedPluginKeyException {
        if (subpartId != null) {
            // The suffix match is case-sensitive.
            if (subpartId.endsWith("function")) {
                return new YahooAnomalyComplexFunctionOperation();
            } else {
                return new YahooAnomalyFunctionOperation();
            }
        } else {
            return new YahooAnomalyComplexFunctionOperation();
        }
    }
}
