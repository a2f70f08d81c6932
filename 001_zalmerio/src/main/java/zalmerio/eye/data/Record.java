package zalmerio.eye.data;

/**
 * A record of a log: its field values in the order of the log's record mask, and its time (-1 when it has none).
 */
public class Record
{
	protected Object[] fields;
	protected long recordDate;

	public Record(Object[] fields, long recordDate)
	{
		this.fields = fields;
		this.recordDate = recordDate;
	}

	public Object getFieldAt(int index)
	{
		return fields[index];
	}

	public long getRecordDate()
	{
		return recordDate;
	}
}
