package zalmerio.eye.search.common;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.search.data.SearchResultDataModel;

/** The models an earlier run of the same search left for this one to reuse: the search result and the output. */
@Getter
@Setter
public class SearchCacheRepository
{
	/**
	 * Both start null; either may stay null when the earlier run left only one of them.
	 */
	protected SearchResultDataModel searchResultDataModel;
	protected SearchResultDataModel outputResultDataModel;
}
