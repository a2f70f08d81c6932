/*
 * Holds a merged log's record builder and search results through Lombok accessors; nothing is
 * computed here.
 */
package zalmerio.eye.merge;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;

/** The records builder of a merged log. */
@Getter
@Setter
public class MergeLinearRecordsBuilder implements LinearRecordsBuilder
{
	protected LinearRecordBuilder linearRecordBuilder;
	protected LogSearchResults searchResults;
}
