package com.zalmerio.plugins.impl.rest;

import com.zalmerio.plugins.common.AbstractPlugin;
import com.zalmerio.plugins.common.exception.UnmatchedPluginKeyException;
import com.zalmerio.plugins.common.interfaces.InstanceCreator;
import com.zalmerio.plugins.common.interfaces.PluginId;
import com.zalmerio.plugins.common.interfaces.PluginSubpart;

/**
 * REST data source plugin; every subpart is served by a new {@link RestPluginDataSourceDelegate}.
 */

@PluginId(id = "restDS")
public class RestPlugin extends AbstractPlugin 
{
	/**
	 * The subpart id is not consulted: each call returns a fresh delegate, so no buffer, reference
	 * or session is shared between subparts.
	 */
	@InstanceCreator
	public PluginSubpart createInstance(String subpartId) throws UnmatchedPluginKeyException {
		return new RestPluginDataSourceDelegate();
	}
}
