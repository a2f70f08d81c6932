package zalmerio.eye.data.log;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.source.DataReference;

/** A record of a log with the reference of its place in the log's data source, to go back to. */
public class LogRecord extends Record
{
	protected DataReference dataReference;

	public LogRecord(Object[] fields, long recordDate, DataReference dataReference)
	{
		super(fields, recordDate);
		// For a pattern record this is the reference of its first line, so goTo with it and then
		// next() reads the record again.
		this.dataReference = dataReference;
	}

	public DataReference getDataReference()
	{
		return dataReference;
	}
}
