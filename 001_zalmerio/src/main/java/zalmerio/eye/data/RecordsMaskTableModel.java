package zalmerio.eye.data;

import java.util.List;

/** Records read from a log, in the order read, with the record mask that names their columns. */
public class RecordsMaskTableModel
{
	protected final RecordMask recordMask;
	protected List<Record> records;

	public RecordsMaskTableModel(RecordMask recordMask, List<Record> records)
	{
		this.recordMask = recordMask;
		// The list is held, not copied, so later changes to it show here.
		this.records = records;
	}

	public RecordMask getRecordMask()
	{
		return recordMask;
	}

	public int getRowCount()
	{
		return records.size();
	}

	public List<Record> getRecords()
	{
		return records;
	}

	public void setRecords(List<Record> records)
	{
		this.records = records;
	}

	public Record getRecordAt(int row)
	{
		return records.get(row);
	}

	public Object getValueAt(int row, int column)
	{
		// The row is the record's index in the list, and the column is its index in the mask.
		return records.get(row).getFieldAt(column);
	}
}
