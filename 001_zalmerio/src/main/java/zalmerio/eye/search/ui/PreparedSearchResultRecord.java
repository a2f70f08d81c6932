package zalmerio.eye.search.ui;

import java.util.LinkedList;
import java.util.List;

/** A log's next record in a search, with the records fetched after it waiting in order. */
public class PreparedSearchResultRecord extends SearchResultRecord
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is null after deserialization.
	 */
	protected transient LinkedList<zalmerio.eye.data.Record> preparedRecords = new LinkedList<>();

	public void addRecord(zalmerio.eye.data.Record record)
	{
		preparedRecords.addLast(record);
	}

	public void addRecords(List records)
	{
		for(Object record : records)
			addRecord((zalmerio.eye.data.Record) record);
	}

	/** The next waiting record, taken off the buffer; null when none waits. */
	public zalmerio.eye.data.Record getNextRecord()
	{
		return preparedRecords.pollFirst();
	}

	@Override
	public Object clone()
	{
		PreparedSearchResultRecord result = (PreparedSearchResultRecord) super.clone();
		// A clone starts with an empty buffer, so records waiting in the original are not handed
		// out twice.
		if(result != null)
			result.preparedRecords = new LinkedList<>();
		return result;
	}
}
