/*
 * Contract for a filter that is set up from a JSON init request, transforms DataMessage objects
 * through apply, checks a configuration with verify and is released by close.
 */
package com.zalmerio.plugins.common.interfaces.forwarders.datafilters;

import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;

import org.json.simple.JSONObject;

public interface DataFilter {
	public DataMessage apply(DataMessage dataMessage);
	public ForwarderInitResponse init(JSONObject initRequest) throws Exception;
	public boolean close()  throws Exception;
	public boolean verify(JSONObject configuration)  throws Exception;
}
