/*
 * Asks for tooltip data over a timestamp range of a search result, limited to a set of element
 * ids. The graph type defaults to GRAPH_TYPE_RECORDS, which is 0.
 */
package zalmerio.eye.search.ui;

import java.util.HashSet;

import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.search.SearchResult;

@Setter
@Getter
public class SearchGraphTooltipQuery {
	public final static int GRAPH_TYPE_RECORDS = 0;
	
	protected SearchResult searchResult;
	protected long startTimestamp;
	protected long endTimestamp;
	protected HashSet<?> elementIds;
	protected int graphType = GRAPH_TYPE_RECORDS;
}
