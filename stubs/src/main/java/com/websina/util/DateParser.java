// Stand-in for the websina licence library (com.websina.util), which no package registry serves.
package com.websina.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** The year, month (1-12) and day of a date; licence dates "yyyy-M-d" to dates. */
public class DateParser
{
	protected final Calendar calendar = Calendar.getInstance();

	public DateParser(Date date)
	{
		calendar.setTime(date);
	}

	public int getYear()
	{
		return calendar.get(Calendar.YEAR);
	}

	public int getMonth()
	{
		return calendar.get(Calendar.MONTH) + 1;
	}

	public int getDayOfMonth()
	{
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public static Date toUtilDate(String date)
	{
		try
		{
			SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
			format.setLenient(false);
			return format.parse(date.trim());
		}
		catch(ParseException e)
		{
			throw new IllegalArgumentException("Bad date " + date, e);
		}
	}
}
