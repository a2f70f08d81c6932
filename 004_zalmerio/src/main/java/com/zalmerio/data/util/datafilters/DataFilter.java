/*
 * A filter is set up by init and checks a configuration with verify, which answers with a plain
 * boolean. It transforms a message through apply and is shut down by close.
 */
package com.zalmerio.data.util.datafilters;

import com.zalmerio.data.forwarders.ForwarderInitResponse;
import com.zalmerio.data.util.DataMessage;

import org.json.simple.JSONObject;

// This interface defines a general data filter module.

public interface DataFilter {

	boolean close() throws Exception;
	/**
	 * Unlike the other methods, apply declares no checked exception, so implementations must
	 * handle failures internally.
	 */
	DataMessage apply(DataMessage dataMessage);
	ForwarderInitResponse init(JSONObject configuration) throws Exception;
	boolean verify(JSONObject configuration) throws Exception;

}
