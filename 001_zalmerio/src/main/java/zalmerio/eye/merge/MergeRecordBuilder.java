/*
 * Forwards each move and read of the LinearRecordBuilder interface to a
 * MultiLogBrowsingDataSource, which picks records across the merged logs by time.
 */
package zalmerio.eye.merge;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;

/** Builds the records of a merged log from the merged data source. */
@Getter
@Setter
public class MergeRecordBuilder implements LinearRecordBuilder
{
	/**
	 * Must be set before any call, since every method uses it.
	 */
	protected MultiLogBrowsingDataSource dataSource;

	@Override
	public LogRecord next() throws Exception
	{
		// read(true) hands on the earliest pending record; prev uses read(false) to get the
		// latest.
		return dataSource.read(true);
	}

	@Override
	public LogRecord prev() throws Exception
	{
		return dataSource.read(false);
	}

	@Override
	public void goStart() throws Exception
	{
		dataSource.goStart();
	}

	@Override
	public void goEnd() throws Exception
	{
		dataSource.goEnd();
	}

	@Override
	public void goTo(DataReference ref) throws Exception
	{
		dataSource.goTo(ref);
	}

	@Override
	public DataReference getRef() throws Exception
	{
		return dataSource.getRef();
	}
}
