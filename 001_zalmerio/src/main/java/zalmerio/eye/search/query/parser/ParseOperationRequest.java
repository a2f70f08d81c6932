/*
 * Carries a query's parsing info into a parse operation, with Lombok accessors and equality.
 */
package zalmerio.eye.search.query.parser;

import lombok.Data;

@Data
public class ParseOperationRequest {
	protected DataSearchQueryParsingInfo parsingInfo;
}
