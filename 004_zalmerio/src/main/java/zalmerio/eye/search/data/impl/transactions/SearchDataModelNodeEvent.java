package zalmerio.eye.search.data.impl.transactions;

import zalmerio.eye.search.data.SearchDataModelEvent;

/**
 * One node of a transaction.
 */
public abstract class SearchDataModelNodeEvent extends SearchDataModelEvent {

	/**
	 * Adds no members; it only marks the events a transaction may hold as nodes.
	 */
	private static final long serialVersionUID = 1L;
}
