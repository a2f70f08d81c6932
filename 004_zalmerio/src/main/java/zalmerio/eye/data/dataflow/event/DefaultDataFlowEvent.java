package zalmerio.eye.data.dataflow.event;

import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowCloneUtil;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

import org.json.simple.JSONObject;

/**
 * The program's data-flow event: meta (columns, exts, ftypes, lbmId), data (origData, eventData, extData) and the
 * result the components build.
 */
public class DefaultDataFlowEvent implements DataFlowEvent {

	protected JSONObject meta;
	protected JSONObject data;
	/**
	 * Not copied by clone, so a clone shares the original's result.
	 */
	protected Object result;

	@Override
	public JSONObject getMeta() {
		return meta;
	}

	@Override
	public void setMeta(JSONObject meta) {
		this.meta = meta;
	}

	@Override
	public JSONObject getData() {
		return data;
	}

	@Override
	public void setData(JSONObject data) {
		this.data = data;
	}

	@Override
	public Object getResult() {
		return result;
	}

	@Override
	public void setResult(Object result) {
		this.result = result;
	}

	/** The meta is shared (it describes the stream); data is copied so a component can change the clone alone. */
	@Override
	public DefaultDataFlowEvent clone() throws CloneNotSupportedException {
		DefaultDataFlowEvent clone = (DefaultDataFlowEvent) super.clone();
		// Only data is copied in depth. Meta and result stay shared with the original.
		clone.data = DataFlowCloneUtil.cloneObj(data);
		return clone;
	}
}
