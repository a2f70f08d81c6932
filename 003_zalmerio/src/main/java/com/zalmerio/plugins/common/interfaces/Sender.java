/*
 * Subpart that sends or verifies a request, each returning an XplgResponse.
 */
package com.zalmerio.plugins.common.interfaces;

public interface Sender extends PluginSubpart {

	XplgResponse send(XplgRequest xplgRequest);

	XplgResponse verify(XplgRequest xplgRequest);
}
