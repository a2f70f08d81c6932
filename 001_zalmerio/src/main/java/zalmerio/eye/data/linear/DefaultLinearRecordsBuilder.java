package zalmerio.eye.data.linear;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;

/** The records builder of a single log. */
@Getter
@Setter
public class DefaultLinearRecordsBuilder implements LinearRecordsBuilder
{
	protected LinearRecordBuilder linearRecordBuilder;
	/**
	 * Null until results are given, as by updateSearchResults.
	 */
	protected LogSearchResults searchResults;
}
