package zalmerio.eye.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A record of a log: its field values in the order of the log's record mask, its time (-1 when it has none), the text
 * it was read from (original data, null if not kept), and the records grouped with it as similar.
 */
public class Record
{
	protected Object[] fields;
	protected long recordDate;
	protected Object originalData;
	protected List<Record> similarRecords = new ArrayList<Record>();

	public Record(Object[] fields, long recordDate)
	{
		this.fields = fields;
		this.recordDate = recordDate;
	}

	public Object getFieldAt(int index)
	{
		// The index follows the record mask's column order. An index out of range throws
		// ArrayIndexOutOfBoundsException.
		return fields[index];
	}

	public Object[] getAllFields()
	{
		// Returns the array itself, not a copy.
		return fields;
	}

	public Object getOriginalData()
	{
		return originalData;
	}

	public void setOriginalData(Object originalData)
	{
		this.originalData = originalData;
	}

	public long getRecordDate()
	{
		return recordDate;
	}

	public void addSimilar(Record record)
	{
		similarRecords.add(record);
	}

	public int getSimilarSize()
	{
		return similarRecords.size();
	}

	/** The values of the column in this record and in each similar record. */
	public Object[] getAllSimilarFields(int index)
	{
		// E.g. two similar records give three values, with this record's value first.
		Object[] values = new Object[similarRecords.size() + 1];
		values[0] = getFieldAt(index);
		for(int i = 0; i < similarRecords.size(); i++)
		{
			values[i + 1] = similarRecords.get(i).getFieldAt(index);
		}
		return values;
	}
}
