package zalmerio.eye.merge;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;

/**
 * The data source of a merged log: reads the records of each merged log and hands them on merged by time, each put in
 * the merged columns by the merge indexing.
 */
@Getter
@Setter
public class MultiLogBrowsingDataSource
{
	protected MergeIndexing mergeColumns;
	protected MergeBrowserInfo mergeBrowsingInfo;
	protected int dateIndex = -1;
	protected int dataViewMode;
	protected boolean initialized = false;
	/** For each merged log, the record read from it and not handed on yet. */
	protected LogRecord[] heads;
	protected boolean forward = true;

	public void init()
	{
		// True only when both the merge columns and the merge info are set.
		initialized = mergeColumns != null && mergeBrowsingInfo != null;
	}

	protected LogBrowsingManager[] logs()
	{
		LogBrowsingManager[] logs = mergeBrowsingInfo.getLogBrowsers();
		// A change in the number of logs drops every unread record.
		if(heads == null || heads.length != logs.length) heads = new LogRecord[logs.length];
		return logs;
	}

	protected static LinearRecordBuilder recordBuilder(LogBrowsingManager lbm)
	{
		LinearDataBuilder builder = lbm.getLinearDataBuilder();
		return builder == null ? null : builder.getLinearRecordsBuilder().getLinearRecordBuilder();
	}

	/** Turning back puts each log where its unread record starts (forwards, after it). */
	protected void setDirection(boolean forward) throws Exception
	{
		// logs() runs before the direction check so that heads is sized before it is indexed.
		LogBrowsingManager[] logs = logs();
		if(this.forward == forward) return;
		for(int i = 0; i < logs.length; i++)
		{
			if(heads[i] == null) continue;
			// When turning back, goTo puts the log before its unread record so that prev returns
			// the one before it. When turning forward, next skips the unread record, which lies
			// before those already handed on.
			recordBuilder(logs[i]).goTo(heads[i].getDataReference());
			if(forward) recordBuilder(logs[i]).next();
			heads[i] = null;
		}
		this.forward = forward;
	}

	/** The next (or previous) record of all merged logs by time: the earliest of the next records, the latest of the previous. */
	public LogRecord read(boolean forward) throws Exception
	{
		setDirection(forward);
		LogBrowsingManager[] logs = logs();
		int best = -1;
		for(int i = 0; i < logs.length; i++)
		{
			LinearRecordBuilder builder = recordBuilder(logs[i]);
			// A log with no builder is skipped. A head that stays null means the log is exhausted
			// in this direction.
			if(heads[i] == null && builder != null) heads[i] = forward ? builder.next() : builder.prev();
			if(heads[i] == null) continue;
			// Ties go to the lower index: forward heads timed 5, 3 and 3 give index 1.
			if(best == -1 || (forward ? heads[i].getRecordDate() < heads[best].getRecordDate() : heads[i].getRecordDate() > heads[best].getRecordDate())) best = i;
		}
		if(best == -1) return null;
		LogRecord record = heads[best];
		// Cleared so that only the chosen log reads a new record on the next call.
		heads[best] = null;
		return mergedRecord(logs[best].getId(), record);
	}

	protected LogRecord mergedRecord(String logId, LogRecord record)
	{
		// Merged columns that a log has no index for stay null. The date and reference come from
		// the source record.
		Object[] fields = new Object[mergeColumns.getDescriptorCount()];
		for(int c = 0; c < fields.length; c++)
		{
			MergeDescriptor descriptor = mergeColumns.getDescriptorAt(c);
			int index = descriptor == null ? -1 : descriptor.getIndexForLog(logId);
			if(index >= 0) fields[c] = record.getFieldAt(index);
		}
		return new LogRecord(fields, record.getRecordDate(), record.getDataReference());
	}

	public void goStart() throws Exception
	{
		for(LogBrowsingManager lbm : logs()) if(recordBuilder(lbm) != null) recordBuilder(lbm).goStart();
		// Unread records belong to the old position. The direction is set here so that
		// setDirection does not move the logs again.
		heads = null;
		forward = true;
	}

	public void goEnd() throws Exception
	{
		for(LogBrowsingManager lbm : logs()) if(recordBuilder(lbm) != null) recordBuilder(lbm).goEnd();
		heads = null;
		forward = false;
	}

	/** The position of each merged log: where its next record (in time order) starts. */
	public DataReference getRef() throws Exception
	{
		// Set forward so that each unread record is a next record and its start is the log's
		// position.
		setDirection(true);
		LogBrowsingManager[] logs = logs();
		DataReference[] refs = new DataReference[logs.length];
		for(int i = 0; i < logs.length; i++)
		{
			LinearRecordBuilder builder = recordBuilder(logs[i]);
			refs[i] = heads[i] != null ? heads[i].getDataReference() : builder == null ? null : builder.getRef();
		}
		return new MergeReference(refs);
	}

	public void goTo(DataReference ref) throws Exception
	{
		LogBrowsingManager[] logs = logs();
		DataReference[] refs = ((MergeReference)ref).refs;
		// Logs or refs beyond the shorter array are ignored, and a null ref leaves its log where
		// it is.
		for(int i = 0; i < logs.length && i < refs.length; i++) if(refs[i] != null) recordBuilder(logs[i]).goTo(refs[i]);
		heads = null;
		forward = true;
	}

	/** A place in a merged log: the place of each merged log. */
	public static class MergeReference implements DataReference
	{
		/**
		 * One reference per merged log, in the order of the merged logs.
		 */
		protected final DataReference[] refs;

		public MergeReference(DataReference[] refs)
		{
			this.refs = refs;
		}
	}
}
