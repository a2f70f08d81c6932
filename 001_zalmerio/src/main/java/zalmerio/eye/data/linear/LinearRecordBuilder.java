package zalmerio.eye.data.linear;

import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;

/** Builds the records of a log one at a time from its data source, forwards or backwards from a position. */
public interface LinearRecordBuilder
{
	/** The record after the position, null at the end. */
	public LogRecord next() throws Exception;

	/** The record before the position, null at the start. */
	public LogRecord prev() throws Exception;

	/**
	 * After goStart, next() reads the first record.
	 */
	public void goStart() throws Exception;

	/**
	 * After goEnd, prev() reads the last record.
	 */
	public void goEnd() throws Exception;

	/**
	 * After goTo, next() reads the referenced record.
	 */
	public void goTo(DataReference ref) throws Exception;

	/** The position: the reference of the record next() reads. */
	public DataReference getRef() throws Exception;

	/** The data source the records are built from; null when they come from no single linear source (a merged log). */
	public default LinearDataSource getLinearDataSource()
	{
		return null;
	}
}
