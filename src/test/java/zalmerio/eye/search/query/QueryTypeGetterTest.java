/*
 * Checks the type name that the query type getter returns for a complex search query. Helpers
 * build operations with a fixed type and a chosen index use, group them into computation
 * sub-queries marked as view or non-view, and run the getter with a strategy that picks a
 * sub-query, plus flags that enable index and saved-search handling.
 */
package zalmerio.eye.search.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.query.operation.SearchComputationOperation;

class QueryTypeGetterTest
{
	@BeforeAll
	static void root()
	{
		TestRoot.init();
	}

	static SearchComputationOperation operation(String type, boolean useIndex)
	{
		SearchComputationOperation operation = new SearchComputationOperation()
		{
			@Override
			public String getType()
			{
				return type;
			}
		};
		operation.setUseIndex(useIndex);
		return operation;
	}

	static ComputationComplexQuery query(boolean view, SearchComputationOperation... operations)
	{
		ComputationComplexQuery query = new ComputationComplexQuery();
		query.setView(view);
		query.setOperations(List.of(operations));
		return query;
	}

	static String type(ComplexSearchQuery query, QueryExtractionStrategy strategy, boolean index, boolean saved)
	{
		return QueryTypeGetter.builder().complexSearchQuery(query).strategy(strategy).handleUsingIndex(index).handleSavedSearch(saved).build().get();
	}

	@Test
	void queryTypeNamedByTheOperationsOfTheChosenSubQuery()
	{
		ComplexSearchQuery search = new ComplexSearchQuery();
		// The first sub-query is a non-view query with an indexed count. The second is a view
		// query with a non-indexed groupBy and an indexed trix.
		search.setQueries(List.of(query(false, operation("count", true)), query(true, operation("groupBy", false), operation("trix", true))));
		// the configured order of operation types: trix before groupBy
		assertEquals("trix", type(search, QueryExtractionStrategy.LAST_VIEW, false, false));
		// With index handling on, the chosen view sub-query holds groupBy, which does not use the
		// index, and the result is noIndex.
		assertEquals("noIndex", type(search, QueryExtractionStrategy.FIRST_VIEW, true, false));
		// The non-view sub-query, holding only count, is reported as complex.
		assertEquals("complex", type(search, QueryExtractionStrategy.FIRST_NON_VIEW, false, false));

		search.setAnomalyQuery(true);
		// Once the anomaly flag is set, it decides the type whatever sub-query the strategy picks.
		assertEquals("anomaly", type(search, QueryExtractionStrategy.LAST_NON_VIEW, false, false));

		SavedSearch saved = new SavedSearch();
		saved.setGenerateData(true);
		search.setSavedSearches(List.of(saved));
		// A saved search that generates data, with saved-search handling on, yields savedSearch.
		assertEquals("savedSearch", type(search, QueryExtractionStrategy.LAST_VIEW, false, true));
		// Without a strategy, the getter returns na.
		assertEquals("na", type(search, null, false, false));
	}
}
