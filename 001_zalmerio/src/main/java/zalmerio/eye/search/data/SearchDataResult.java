package zalmerio.eye.search.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataRequest;

/** A search request with what the index found for it: what a search data model reads. */
@Getter
@Setter
public class SearchDataResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient: after deserialization the request is null, so the model's execute mode checks
	 * return false.
	 */
	protected transient SearchDataRequest request;
	protected IndexSearchResults indexResults;

	public SearchDataResult()
	{
	}

	public SearchDataResult(SearchDataRequest request, IndexSearchResults indexResults)
	{
		this.request = request;
		this.indexResults = indexResults;
	}
}
