package zalmerio.eye.search.data.impl.records;

import java.util.LinkedHashMap;
import java.util.Map;

import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;

/**
 * One record of a search result: its values by column name. Made from another event, it reads that event's
 * values on first use and keeps them.
 */
public class SearchDataModelRecordEvent extends SearchDataModelEvent {

	private static final long serialVersionUID = 1L;

	protected Map<String, Object> data = new LinkedHashMap<>();
	protected transient SearchDataModelEvent basicEvent;

	public SearchDataModelRecordEvent() {
	}

	public SearchDataModelRecordEvent(SearchDataModelEvent basicEvent) {
		this.basicEvent = basicEvent;
	}

	public Map<String, Object> getData() {
		return data;
	}

	@Override
	public Object getDataByMeta(SearchDataMetaQuery metaQuery) {
		if (metaQuery == null) {
			return null;
		}
		String name = metaQuery.getName();
		if (!data.containsKey(name) && basicEvent != null) {
			data.put(name, basicEvent.getDataByMeta(metaQuery));
		}
		return data.get(name);
	}
}
