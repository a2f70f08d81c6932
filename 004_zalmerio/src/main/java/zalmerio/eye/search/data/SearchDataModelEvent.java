package zalmerio.eye.search.data;

import java.io.Serializable;

/**
 * An event of a search result model (a record, a transaction, a transaction node).
 */
public abstract class SearchDataModelEvent implements Serializable {

	/**
	 * Subclasses are serializable too, so their fields must be serializable or transient.
	 */
	private static final long serialVersionUID = 1L;

	/** The value the query names, or null when the event has none. */
	public abstract Object getDataByMeta(SearchDataMetaQuery metaQuery);
}
