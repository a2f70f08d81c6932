/*
 * Contract for a forwarder: set up with init, check settings with verify, send messages with
 * optional pre- and post-send hooks, close, and report a name; every method but getName may throw
 * any Exception.
 */
package com.zalmerio.plugins.common.interfaces.forwarders;

import org.json.simple.JSONObject;

public interface DataForwarder
{
	public ForwardedDataResponse forwardData(DataMessage data) throws Exception;
	public ForwarderInitResponse init(
	        JSONObject initRequest) throws Exception;
	public boolean close() throws Exception;
	
	public ForwarderInitResponse verify(JSONObject details) throws Exception;
	public ForwardPreSendResponse preSend(JSONObject preSendRequest) throws Exception;
	public ForwardPostSendResponse postSend(JSONObject postSendRequest) throws Exception;
	
	public String getName();
}
