package zalmerio.eye.search.data.impl.records;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.ui.SearchResultRecord;

/**
 * One record of a search result: its values by column name. Made from a log record (with the result's meta data), it
 * reads the record's column the meta data names; made from another event, it reads that event's values on first use
 * and keeps them.
 */
public class SearchDataModelRecordEvent extends SearchDataModelEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Caches values read from basicEvent, keyed by the exact query name, where case counts.
	 */
	protected Map<String, Object> data = new LinkedHashMap<>();
	/**
	 * Transient: after deserialization only the values already cached in data remain.
	 */
	protected transient SearchDataModelEvent basicEvent;
	@Getter
	@Setter
	protected SearchResultRecord recResult;
	@Getter
	@Setter
	protected SearchDataModelMeta meta;
	/** Extra data of the event (category values, the filters it passed), by SearchConstants.getExtDataKey keys. */
	@Getter
	protected Map<String, Object> extData;

	public SearchDataModelRecordEvent() {
	}

	public SearchDataModelRecordEvent(SearchDataModelEvent basicEvent) {
		this.basicEvent = basicEvent;
	}

	public SearchDataModelRecordEvent(SearchResultRecord recResult) {
		this.recResult = recResult;
	}

	public Map<String, Object> getData() {
		return data;
	}

	/** The time of the record, -1 when it has none. */
	public long getTime() {
		// Events without a record, or a record without a date, give -1.
		return recResult == null || recResult.getRecordDate() == null ? -1 : recResult.getRecordDate().getTime();
	}

	public void addExtData(String key, Object value) {
		// extData stays null until the first addExtData.
		if (extData == null) {
			extData = new LinkedHashMap<>();
		}
		extData.put(key, value);
	}

	@Override
	public Object getDataByMeta(SearchDataMetaQuery metaQuery) {
		if (metaQuery == null) {
			return null;
		}
		// The record path wins over the cache whenever a record and meta data are both present.
		if (recResult != null && recResult.getRecord() != null && meta != null) {
			SearchDataModelMeta logMeta = meta;
			// A log's own meta data is used when there is one, because the record's field indexes
			// follow that log's columns, not the merged list.
			if (meta instanceof SearchDataModelRecordsMeta && ((SearchDataModelRecordsMeta) meta).getLogSearchDataModelMeta(recResult.getLogId()) != null) {
				logMeta = ((SearchDataModelRecordsMeta) meta).getLogSearchDataModelMeta(recResult.getLogId());
			}
			int index = logMeta.getColumnIndexByMeta(metaQuery);
			// A column the log lacks gives null, not an error.
			return index >= 0 ? recResult.getRecord().getFieldAt(index) : null;
		}
		String name = metaQuery.getName();
		// containsKey, not a null check, so a null value is cached too and the basic event is
		// asked once per name.
		if (!data.containsKey(name) && basicEvent != null) {
			data.put(name, basicEvent.getDataByMeta(metaQuery));
		}
		// With no basic event and no cached value this returns null.
		return data.get(name);
	}
}
