package zalmerio.eye.search.savedsearch.core;

import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.query.ComplexSearchQuery;

/** Saved-search helpers of the search engine. */
public class SavedSearchCoreHelper
{
	/** The first saved search the query reads, null if it reads none. */
	public static SavedSearch getFirstSavedSearchForQuery(ComplexSearchQuery query)
	{
		// savedSearches must not be null; an empty list gives null rather than an exception.
		return query.getSavedSearches().isEmpty() ? null : query.getSavedSearches().get(0);
	}
}
