/*
 * Reformats each event's result with a configurable String.format pattern whose single argument is
 * the result's string form. init first delegates to the parent and reads the pattern only when
 * that succeeds. transform then rewrites the result in place.
 */
package com.zalmerio.plugins.impl.dataflow.transformers;

import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;

import org.json.simple.JSONObject;

public class FormatTransformer extends TransformDataFlowComponent {

	public static final String DEFAULT_STRING_FORMAT = "%s";
	public static final String FORMAT_JSON_KEY = "format";

	protected String format = DEFAULT_STRING_FORMAT;

	@SuppressWarnings("unchecked")
	@Override
	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
		DataFlowComponentInitResponse initResponse = super.init(initRequest);
		if (!initResponse.isOK()) {
			return initResponse;
		}
		JSONObject conf = initRequest.getConf();
		JsonConfHandler confHandler = new JsonConfHandler(conf);
		// When the key is absent the current pattern is kept, so an unconfigured component stays
		// at the pass-through "%s".
		this.format = confHandler.get(FORMAT_JSON_KEY, this.format);
		return initResponse;
	}

	@Override
	public String getName() {
		return  "format";
	}

	@Override
	public DataFlowApplyResponse transform(DataFlowApplyRequest request) {
		DataFlowEvent event = request.getEvent();
		// The plain "%s" pattern would reproduce the result's string form, so the event is passed
		// on unchanged and without cloning.
		if (DEFAULT_STRING_FORMAT.equals(this.format)) {
			return DataFlowApplyResponse.continueWithoutCloning(request.getEvent());
		}
		Object result = event.getResult();
		// A null result is left as it is, but the event still continues through the cloning path.
		if (result!=null) {
			String resultStr = result.toString();
			// Example: pattern "[%s]" and result 42 give "[42]". A pattern that asks for a second
			// argument throws MissingFormatArgumentException.
			resultStr = String.format(this.format, resultStr);
			event.setResult(resultStr);
		}
		return DataFlowApplyResponse.continueWithCloning(request.getEvent());
	}
}
