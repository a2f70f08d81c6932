package zalmerio.eye.admin.helpers;

import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.merge.MergeLinearRecordsBuilder;
import zalmerio.eye.merge.MergeRecordBuilder;
import zalmerio.eye.merge.MergedLogBrowserManager;

/** Helpers for merged logs. */
public class MergeAdminHelper
{
	/** The columns mapping of a merged log, held by the data source under its linear data builder; null if not built. */
	public static MergeIndexing getMergeIndexing(MergedLogBrowserManager lbm)
	{
		// lbm must not be null. Each step checks the concrete type, so any other builder chain
		// gives null, not a ClassCastException.
		if(!(lbm.getLinearDataBuilder() instanceof DefaultLinearDataBuilder)) return null;
		Object records = ((DefaultLinearDataBuilder)lbm.getLinearDataBuilder()).getLinearRecordsBuilder();
		if(!(records instanceof MergeLinearRecordsBuilder)) return null;
		Object record = ((MergeLinearRecordsBuilder)records).getLinearRecordBuilder();
		if(!(record instanceof MergeRecordBuilder) || ((MergeRecordBuilder)record).getDataSource() == null) return null;
		return ((MergeRecordBuilder)record).getDataSource().getMergeColumns();
	}
}
