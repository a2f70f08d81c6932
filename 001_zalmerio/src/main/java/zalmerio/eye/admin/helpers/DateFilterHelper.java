package zalmerio.eye.admin.helpers;

import java.util.Calendar;

import zalmerio.eye.data.filters.DateFilter;

/** Date filters from time descriptions. */
public class DateFilterHelper
{
	/** The Calendar field of a time unit description (m/minute, h/hour, d/day, w/week, month), -1 when unknown. */
	public static int getDateFilterTimeType(String unit)
	{
		// unit must not be null. Matching ignores case and surrounding spaces.
		switch(unit.trim().toLowerCase())
		{
			case "m": case "min": case "minute": case "minutes": return Calendar.MINUTE;
			case "h": case "hour": case "hours": return Calendar.HOUR_OF_DAY;
			case "d": case "day": case "days": return Calendar.DAY_OF_MONTH;
			case "w": case "week": case "weeks": return Calendar.WEEK_OF_YEAR;
			case "month": case "months": return Calendar.MONTH;
			default: return -1;
		}
	}

	/** A "last N units" date filter from a description such as "7d"; none (null) without one. */
	public static DateFilter createDefaultDateFilter(String timeInterval)
	{
		if(timeInterval == null || timeInterval.isBlank())
			return null;
		String s = timeInterval.trim();
		int i = 0;
		// Takes the leading digits. e.g. "7d" gives gap 7 and unit "d" (DAY_OF_MONTH); "15 min"
		// gives 15 and MINUTE.
		while(i < s.length() && Character.isDigit(s.charAt(i)))
			i++;
		// No leading number, or an unknown unit, gives null.
		int type = i == 0 ? -1 : getDateFilterTimeType(s.substring(i));
		if(type == -1)
			return null;
		DateFilter filter = new DateFilter();
		filter.setTimeOpType(DateFilter.TIME_OP_LAST);
		filter.setTimeType(type);
		// A digit run too long for an int throws NumberFormatException.
		filter.setTimeGap(Integer.parseInt(s.substring(0, i)));
		filter.updateMinTime();
		return filter;
	}
}
