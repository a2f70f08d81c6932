/*
 * Wraps each basic event in one record event and returns that same wrapper on later calls with the
 * same object, until dispose empties the cache.
 */
package zalmerio.eye.search.data.impl.records;

import java.util.IdentityHashMap;
import java.util.Map;

import zalmerio.eye.search.data.SearchDataModelEvent;

/**
 * Turns basic search events into record events, once per event, until disposed.
 */
public class SearchDataModelRecordEventHelper {

	protected Map<SearchDataModelEvent, SearchDataModelRecordEvent> recordEvents = new IdentityHashMap<>();

	public static SearchDataModelRecordEventHelper getSearchDataModelRecordEventHelper() {
		return new SearchDataModelRecordEventHelper();
	}

	public synchronized SearchDataModelRecordEvent fromBasicEvent(SearchDataModelEvent event) {
		if (event == null) {
			return null;
		}
		// The keys compare by identity, so two distinct events that are equal still get separate
		// wrappers.
		return recordEvents.computeIfAbsent(event, SearchDataModelRecordEvent::new);
	}

	public synchronized void dispose() {
		recordEvents.clear();
	}
}
