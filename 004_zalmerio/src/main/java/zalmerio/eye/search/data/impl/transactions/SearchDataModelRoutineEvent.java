package zalmerio.eye.search.data.impl.transactions;

import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;

/**
 * A transaction node made from one source event (the event of a log that joined the transaction).
 */
public class SearchDataModelRoutineEvent extends SearchDataModelNodeEvent {

	private static final long serialVersionUID = 1L;

	protected SearchDataModelEvent sourceEvent;

	public SearchDataModelRoutineEvent(SearchDataModelEvent sourceEvent) {
		this.sourceEvent = sourceEvent;
	}

	public SearchDataModelEvent getSourceEvent() {
		return sourceEvent;
	}

	/** The source event as a record event; a source of another kind is turned into one and kept. */
	public SearchDataModelRecordEvent getAndSetRecordSourceEvent() {
		if (sourceEvent == null) {
			return null;
		}
		// The wrapped record replaces the source, so later calls return that same record instead
		// of wrapping again.
		if (!(sourceEvent instanceof SearchDataModelRecordEvent)) {
			sourceEvent = new SearchDataModelRecordEvent(sourceEvent);
		}
		return (SearchDataModelRecordEvent) sourceEvent;
	}

	@Override
	public Object getDataByMeta(SearchDataMetaQuery metaQuery) {
		// A node without a source holds no data, so the transaction moves on to its next node.
		return sourceEvent == null ? null : sourceEvent.getDataByMeta(metaQuery);
	}
}
