package zalmerio.eye.data.log;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSourceResult;

/**
 * One log event read from a log data source.
 */
public class LogDataSourceResult extends DataSourceResult {

	/**
	 * A line-based source gives the line's text as the value, which the record builders cast to
	 * String.
	 */
	public LogDataSourceResult(Object value, DataReference dataReference) {
		super(value, dataReference);
	}
}
