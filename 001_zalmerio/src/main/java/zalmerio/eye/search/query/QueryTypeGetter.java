/*
 * Sorts a complex search query into a label: "savedSearch", "noIndex", the first configured
 * operation type it contains, "anomaly", "compare", "complex", "simple", or "na" on any error. The
 * builder sets the query, the view strategy and two flags, and get uses the strategy to choose one
 * sub-query. The saved-search path can overwrite the strategy and query fields, so a second get on
 * the same instance may give a different label.
 */
package zalmerio.eye.search.query;

import lombok.Builder;
import lombok.Data;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.savedsearch.core.SavedSearchCoreHelper;

@Builder
@Data
public class QueryTypeGetter {

  // trix,transaction,analytics,cluster,groupBy
  protected static String[] operationTypes = Configuration.getInstance().getPropertiesManager()
      .getPropertyAsStringArray("complexQuery.searchLimitation.complex.operations",
          String.join(",", "trix", "transaction", "analytics", "cluster", "groupBy"));


  private ComplexSearchQuery complexSearchQuery;

  private QueryExtractionStrategy strategy;

  private boolean handleUsingIndex;
  private boolean handleSavedSearch;

  public String get() {
    try {
      if (handleSavedSearch && complexSearchQuery.isUsingSavedSearches()) {
        SavedSearch firstSavedSearchForQuery = SavedSearchCoreHelper.getFirstSavedSearchForQuery(complexSearchQuery);
        boolean isSavedSearchCached = firstSavedSearchForQuery != null && firstSavedSearchForQuery.isGenerateData();
        if (isSavedSearchCached) {
          return "savedSearch";
        } else {
          ComplexSearchQuery resultComplexQuery = complexSearchQuery.getResultComplexQuery();
          // It falls back to "savedSearch" unless a result query exists and the useOrigQuery
          // property is true. In that case it goes on with the result query and FIRST_NON_VIEW.
          if (resultComplexQuery == null || !Configuration.getInstance().getPropertiesManager()
              .getPropertyAsBoolean("complexQuery.searchLimitation.savedSearch.useOrigQuery", false)) {
            return "savedSearch";
          }
          strategy = QueryExtractionStrategy.FIRST_NON_VIEW;
          complexSearchQuery = resultComplexQuery;
        }
      }
      // A null strategy makes this switch throw NullPointerException, which the catch turns into
      // "na".
      ComputationComplexQuery query = switch (strategy) {
        case FIRST_VIEW -> complexSearchQuery.getFirstViewQuery();
        case LAST_VIEW -> complexSearchQuery.getLastViewQuery();
        case FIRST_NON_VIEW -> complexSearchQuery.getFirstNonViewQuery();
        case LAST_NON_VIEW -> complexSearchQuery.getLastNonViewQuery();
      };
      if (query != null) {
        // When handleUsingIndex is set, even one operation that does not use the index gives
        // "noIndex".
        if (handleUsingIndex && query.getOperations() != null
            && query.getOperations().stream().anyMatch(o -> !o.isUseIndex())) {
          return "noIndex";
        } else {
          SearchComputationOperation searchComputationOperation = null;
          // For example, with the default list, a query holding both groupBy and transaction
          // operations returns "transaction", because transaction comes earlier in the list.
          for (String operationType : operationTypes) {
            searchComputationOperation = query.getOperationByType(operationType);
            if (searchComputationOperation != null) {
              return operationType;
            }
          }
          if (complexSearchQuery.isAnomalyQuery()) {
            return "anomaly";
          } else if (complexSearchQuery.isCompare()) {
            return "compare";
          }
          if (complexSearchQuery.isComplexQuery()) {
            return "complex";
          }
          return "simple";
        }
      }
    } catch (Throwable t) {
      // Any failure, including a null complexSearchQuery, gives "na" instead of throwing.
      return "na";
    }
    // Reached only when the chosen sub-query is null.
    return "simple";
  }
}
