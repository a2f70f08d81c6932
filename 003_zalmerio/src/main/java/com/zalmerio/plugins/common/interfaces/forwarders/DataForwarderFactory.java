/*
 * Contract for creating a forwarder from a JSON configuration and reporting a name.
 */
package com.zalmerio.plugins.common.interfaces.forwarders;

import org.json.simple.JSONObject;

public interface DataForwarderFactory
{
    public DataForwarder createDataForwarder(JSONObject configuration);
    public String getName();
}
