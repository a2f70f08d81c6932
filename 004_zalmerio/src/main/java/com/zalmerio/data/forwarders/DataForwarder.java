/*
 * Forwarder contract: init and verify take a JSON configuration and return a
 * ForwarderInitResponse, forwardData sends one DataMessage and reports a ForwardedDataResponse,
 * and close returns a boolean.
 */
package com.zalmerio.data.forwarders;

import com.zalmerio.data.util.DataMessage;
import com.zalmerio.data.util.ForwardedDataResponse;

import org.json.simple.JSONObject;

public interface DataForwarder {
	boolean close() throws Exception;
	ForwardedDataResponse forwardData(DataMessage dataMessage) throws Exception;
	ForwarderInitResponse init(JSONObject configuration) throws Exception;
	ForwarderInitResponse verify(JSONObject configuration) throws Exception;
}
