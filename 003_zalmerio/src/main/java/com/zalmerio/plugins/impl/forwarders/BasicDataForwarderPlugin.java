/*
 * Registers a plugin under the id "dataforwarder" whose instance creator returns a new
 * PluginDataForwarderFactory on every call, whatever subpart id is passed in, so each requested
 * subpart gets its own factory object.
 */
package com.zalmerio.plugins.impl.forwarders;

import com.zalmerio.plugins.common.AbstractPlugin;
import com.zalmerio.plugins.common.exception.UnmatchedPluginKeyException;
import com.zalmerio.plugins.common.interfaces.InstanceCreator;
import com.zalmerio.plugins.common.interfaces.PluginId;
import com.zalmerio.plugins.common.interfaces.PluginSubpart;
import com.zalmerio.plugins.common.interfaces.forwarders.PluginDataForwarderFactory;

/**
 * 
 * Implementation of the dataforwarder plugin.
 *
 */
@PluginId(id = "dataforwarder")
public class BasicDataForwarderPlugin extends AbstractPlugin
{
	@InstanceCreator
	public PluginSubpart createInstance(String subpartId) throws UnmatchedPluginKeyException
	{
		return new PluginDataForwarderFactory();
	}
}
