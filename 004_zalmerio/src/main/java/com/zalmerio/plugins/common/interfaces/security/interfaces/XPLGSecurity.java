package com.zalmerio.plugins.common.interfaces.security.interfaces;

import com.zalmerio.plugins.common.interfaces.PluginSubpart;

public interface XPLGSecurity extends PluginSubpart {
	


}
