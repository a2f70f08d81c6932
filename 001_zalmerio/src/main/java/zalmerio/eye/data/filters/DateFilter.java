package zalmerio.eye.data.filters;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A time range filter: from minDate to maxDate (either may be open), or, with timeOpType 1, the last timeGap units
 * (timeType, a Calendar field) up to now: updateMinTime sets minDate from the gap.
 */
@Getter
@Setter
public class DateFilter implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final int TIME_OP_LAST = 1;

	protected Date minDate;
	protected Date maxDate;
	protected int timeOpType = 0;
	protected int timeType = Calendar.DAY_OF_MONTH;
	protected int timeGap = 0;

	/** For a "last N units" filter, sets minDate to N units before now. */
	public void updateMinTime()
	{
		if (timeOpType == TIME_OP_LAST && timeGap > 0)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.add(timeType, -timeGap);
			minDate = calendar.getTime();
		}
	}
}
