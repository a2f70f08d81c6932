package zalmerio.eye.data.filters;

import java.util.Calendar;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;

/**
 * A time range filter: from minDate to maxDate (either may be open), or, with timeOpType 1, the last timeGap units
 * (timeType, a Calendar field) up to now: updateMinTime sets minDate from the gap. On records, it accepts those whose
 * time (the record's date, else its date column colInd) lies in the range.
 */
@Getter
@Setter
public class DateFilter extends AbstractFilter
{
	private static final long serialVersionUID = 1L;

	public static final int TIME_OP_LAST = 1;

	protected Date minDate;
	protected Date maxDate;
	protected int timeOpType = 0;
	protected int timeType = Calendar.DAY_OF_MONTH;
	protected int timeGap = 0;
	/** The record mask of the log filtered. */
	protected transient RecordMask indexing;
	/** The index of the date column, -1 if none. */
	protected int colInd = -1;

	/** For a "last N units" filter, sets minDate to N units before now. */
	public void updateMinTime()
	{
		// E.g. timeGap 7 with DAY_OF_MONTH gives seven days before now. It must be called again to
		// move the window, and a gap of 0 leaves minDate as it is.
		if (timeOpType == TIME_OP_LAST && timeGap > 0)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.add(timeType, -timeGap);
			minDate = calendar.getTime();
		}
	}

	@Override
	public boolean accept(Record record)
	{
		long time = record.getRecordDate();
		if(time == -1 && colInd >= 0 && record.getFieldAt(colInd) instanceof Date) time = ((Date)record.getFieldAt(colInd)).getTime();
		// A record with no time passes only when both ends of the range are open.
		if(time == -1) return minDate == null && maxDate == null;
		// Both bounds are inclusive.
		return (minDate == null || time >= minDate.getTime()) && (maxDate == null || time <= maxDate.getTime());
	}
}
