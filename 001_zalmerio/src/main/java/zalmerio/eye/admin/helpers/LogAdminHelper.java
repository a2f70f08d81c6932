package zalmerio.eye.admin.helpers;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;

/** Helpers over the parts of a log browser. */
public class LogAdminHelper
{
	/** The records builder of the log, null when the log has no data builder. */
	public static LinearRecordsBuilder getLinearRecordsBuilder(LogBrowsingManager lbm)
	{
		// A null lbm or data builder gives null.
		LinearDataBuilder ldb = lbm == null ? null : lbm.getLinearDataBuilder();
		return ldb == null ? null : ldb.getLinearRecordsBuilder();
	}
}
