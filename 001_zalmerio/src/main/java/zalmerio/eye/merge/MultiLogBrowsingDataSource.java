package zalmerio.eye.merge;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.data.util.MergeIndexing;

/** The data source of a merged log: the merged logs, their columns mapping and the date column. */
@Getter
@Setter
public class MultiLogBrowsingDataSource
{
	protected MergeIndexing mergeColumns;
	protected MergeBrowserInfo mergeBrowsingInfo;
	protected int dateIndex = -1;
	protected int dataViewMode;
	protected boolean initialized = false;

	public void init()
	{
		initialized = mergeColumns != null && mergeBrowsingInfo != null;
	}
}
