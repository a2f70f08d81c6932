package zalmerio.eye.search.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.search.SavedSearch;

/**
 * A search query of sub-queries in order (piped), the saved searches it reads, and what kind it is: anomaly, compare;
 * complex when it has more than one sub-query.
 */
@Getter
@Setter
public class ComplexSearchQuery implements Serializable
{
	/** The query as the user wrote it. */
	protected String queryString;
	protected List<ComputationComplexQuery> queries = new ArrayList<>();
	protected List<SavedSearch> savedSearches = new ArrayList<>();
	/** The query the saved searches' results came from. */
	protected ComplexSearchQuery resultComplexQuery;
	protected boolean anomalyQuery;
	protected boolean compare;

	public boolean isUsingSavedSearches()
	{
		return !savedSearches.isEmpty();
	}

	public boolean isComplexQuery()
	{
		// A query with one sub-query, or none, is not complex.
		return queries.size() > 1;
	}

	/**
	 * Scans the sub-queries in order, keeping those whose view flag matches. With first it stops
	 * at the first match; otherwise the last match wins. Returns null when nothing matches,
	 * including when the list is empty.
	 */
	protected ComputationComplexQuery find(boolean view, boolean first)
	{
		ComputationComplexQuery result = null;
		for(ComputationComplexQuery query : queries)
		{
			if(query.isView() != view) continue;
			result = query;
			if(first) break;
		}
		return result;
	}

	public ComputationComplexQuery getFirstViewQuery()
	{
		return find(true, true);
	}

	public ComputationComplexQuery getLastViewQuery()
	{
		return find(true, false);
	}

	public ComputationComplexQuery getFirstNonViewQuery()
	{
		return find(false, true);
	}

	public ComputationComplexQuery getLastNonViewQuery()
	{
		return find(false, false);
	}
}
