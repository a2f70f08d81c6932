package zalmerio.eye.search.data.impl.transactions;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;

/**
 * A transaction: the nodes (routines) that a transaction search joined.
 */
public class SearchDataModelTransactionEvent extends SearchDataModelEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * getNodes returns this very list, so callers add nodes to it directly; list order decides
	 * which node answers a query first.
	 */
	protected List<SearchDataModelNodeEvent> nodes = new ArrayList<>();

	public List<SearchDataModelNodeEvent> getNodes() {
		return nodes;
	}

	/** The first value a node holds for the query. */
	@Override
	public Object getDataByMeta(SearchDataMetaQuery metaQuery) {
		for (SearchDataModelNodeEvent node : nodes) {
			Object data = node.getDataByMeta(metaQuery);
			if (data != null) {
				return data;
			}
		}
		return null;
	}
}
