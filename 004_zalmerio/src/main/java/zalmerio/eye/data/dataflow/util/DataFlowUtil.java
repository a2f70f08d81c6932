/*
 * Static helpers for data-flow events: one meta column entry pairing a name with its index, and a
 * new empty DefaultDataFlowEvent.
 */
package zalmerio.eye.data.dataflow.util;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowEventConsts;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

import org.json.simple.JSONObject;

import zalmerio.eye.data.dataflow.event.DefaultDataFlowEvent;

public class DataFlowUtil {

	/** One entry of an event's meta "columns" array. */
	@SuppressWarnings("unchecked")
	public static JSONObject createOneColumn(String name, int index) {
		JSONObject column = new JSONObject();
		column.put(DataFlowEventConsts.COLUMN_NAME, name);
		column.put(DataFlowEventConsts.COLUMN_INDEX, index);
		return column;
	}

	public static DataFlowEvent getDefaultDataFlowEvent() {
		// Meta, data and result all start null here.
		return new DefaultDataFlowEvent();
	}
}
