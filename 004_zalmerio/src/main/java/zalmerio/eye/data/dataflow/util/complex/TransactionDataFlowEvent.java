package zalmerio.eye.data.dataflow.util.complex;

import zalmerio.eye.data.dataflow.event.DefaultDataFlowEvent;
import zalmerio.eye.search.data.SearchDataModelEvent;

/**
 * A data-flow event that carries a search transaction (its nodes and their source events).
 */
public class TransactionDataFlowEvent extends DefaultDataFlowEvent {

	/**
	 * Kept as given and never checked here, so the event may be null.
	 */
	protected SearchDataModelEvent searchDataEvent;

	public TransactionDataFlowEvent(SearchDataModelEvent searchDataEvent) {
		this.searchDataEvent = searchDataEvent;
	}

	public SearchDataModelEvent getSearchDataEvent() {
		return searchDataEvent;
	}
}
