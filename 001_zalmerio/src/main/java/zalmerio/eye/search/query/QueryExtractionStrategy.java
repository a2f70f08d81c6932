package zalmerio.eye.search.query;

/** Which sub-query of a complex search query is looked at: the first or last view query, or the first or last other one. */
public enum QueryExtractionStrategy
{
	/**
	 * Named like ComplexSearchQuery's four lookups, such as getLastViewQuery.
	 */
	FIRST_VIEW, LAST_VIEW, FIRST_NON_VIEW, LAST_NON_VIEW
}
