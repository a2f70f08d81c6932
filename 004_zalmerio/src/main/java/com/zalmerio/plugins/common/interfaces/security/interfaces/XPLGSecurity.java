package com.zalmerio.plugins.common.interfaces.security.interfaces;

import com.zalmerio.plugins.common.interfaces.PluginSubpart;

/**
 * Security subparts add only the init hook to PluginSubpart.
 */
public interface XPLGSecurity extends PluginSubpart {
	
	/** called by the host once the subpart is initialized; false when the security plugin could not start. */
	default boolean init() {
		return true;
	}


}
