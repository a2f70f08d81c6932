/*
 * Fluent builder that carries a simple filter into a parsing info. Each build call makes a fresh
 * info holding whatever filter was set so far, which is null if none was set.
 */
package zalmerio.eye.search.query.parser.autocomplete;

import zalmerio.eye.search.query.parser.DataSearchQueryParsingInfo;

public class DataSearchQueryParsingInfoBuilder {
	protected String simpleFilter;

	public DataSearchQueryParsingInfoBuilder setSimpleFilter(String simpleFilter) {
		this.simpleFilter = simpleFilter;
		return this;
	}

	public DataSearchQueryParsingInfo build() {
		DataSearchQueryParsingInfo info = new DataSearchQueryParsingInfo();
		info.setSimpleFilter(simpleFilter);
		return info;
	}
}
