package zalmerio.eye.data.forwarders;

import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;

import zalmerio.eye.data.Record;

/**
 * A message forwarded from a log: the data message of one log record, which keeps the record itself.
 */
public class LogRecordDataMessage extends DataMessage
{
	protected Record record;

	public LogRecordDataMessage(Record record)
	{
		// The record is kept by reference, not copied; later changes to it show in the message.
		this.record = record;
	}

	public Record getRecord()
	{
		return record;
	}
}
