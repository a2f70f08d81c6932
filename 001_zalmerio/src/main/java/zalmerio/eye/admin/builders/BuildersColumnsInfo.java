package zalmerio.eye.admin.builders;

import lombok.AllArgsConstructor;
import lombok.Getter;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.util.MergeIndexing;

/** The record mask of a merged log with the mapping of its columns to the merged logs. */
@Getter
@AllArgsConstructor
public class BuildersColumnsInfo
{
	protected RecordMask recordMask;
	/**
	 * Maps the columns of recordMask to the columns of the merged logs.
	 */
	protected MergeIndexing mergeIndexing;
}
