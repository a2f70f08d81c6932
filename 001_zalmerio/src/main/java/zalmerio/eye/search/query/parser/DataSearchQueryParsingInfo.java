/*
 * Holds the source set and simple filter string of a parsed search query, with Lombok accessors,
 * equality and constructors, and a builder() that returns a separate builder class.
 */
package zalmerio.eye.search.query.parser;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import zalmerio.eye.search.query.parser.autocomplete.DataSearchQueryParsingInfoBuilder;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class DataSearchQueryParsingInfo {
	protected Set<String> sources;
	protected String simpleFilter;
	
	public static DataSearchQueryParsingInfoBuilder builder() {
		return new DataSearchQueryParsingInfoBuilder();
	}
}
