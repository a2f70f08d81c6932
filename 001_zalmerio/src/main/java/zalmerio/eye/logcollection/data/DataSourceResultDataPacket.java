package zalmerio.eye.logcollection.data;

import zalmerio.eye.data.log.LogDataSourceResult;

/** One event collected from a log data source, as handed on by the collection readers. */
public class DataSourceResultDataPacket
{
	protected final LogDataSourceResult dataSourceResult;

	public DataSourceResultDataPacket(LogDataSourceResult dataSourceResult)
	{
		// A null result is stored as it is.
		this.dataSourceResult = dataSourceResult;
	}

	public LogDataSourceResult getDataSourceResult()
	{
		return dataSourceResult;
	}
}
