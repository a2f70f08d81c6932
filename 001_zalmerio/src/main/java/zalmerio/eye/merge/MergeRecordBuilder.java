package zalmerio.eye.merge;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.data.linear.LinearRecordBuilder;

/** Builds the records of a merged log from the merged data source. */
@Getter
@Setter
public class MergeRecordBuilder implements LinearRecordBuilder
{
	protected MultiLogBrowsingDataSource dataSource;
}
