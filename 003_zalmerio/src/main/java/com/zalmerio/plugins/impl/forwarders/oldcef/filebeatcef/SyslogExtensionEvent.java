/*
 * Empty marker interface that declares no methods at all.
 */
package com.zalmerio.plugins.impl.forwarders.oldcef.filebeatcef;

public interface SyslogExtensionEvent {
	
}
