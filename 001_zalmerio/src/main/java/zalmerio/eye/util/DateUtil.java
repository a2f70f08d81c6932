package zalmerio.eye.util;

/** Date and time helpers. */
public class DateUtil
{
	/** A duration in ms as text, e.g. "1 hours 5 min", "30 sec". */
	public static String formatTime(long millis)
	{
		long seconds = millis / 1000;
		StringBuilder sb = new StringBuilder();
		if(seconds >= 3600) sb.append(seconds / 3600).append(" hours");
		if(seconds % 3600 >= 60) sb.append(sb.length() > 0 ? " " : "").append(seconds % 3600 / 60).append(" min");
		if(seconds % 60 > 0 || sb.length() == 0) sb.append(sb.length() > 0 ? " " : "").append(seconds % 60).append(" sec");
		return sb.toString();
	}

	/** A time interval property ("30m", "24h", "7d", "2w", "45s", or ms) as text ("24 hours"); null when it cannot be read. */
	public static String getDescriptiveTimeIntervalDisplay(String interval)
	{
		if(interval == null) return null;
		String s = interval.trim().toLowerCase();
		if(s.isEmpty()) return null;
		char unit = s.charAt(s.length() - 1);
		String[] names = {"second", "minute", "hour", "day", "week"};
		int index = "smhdw".indexOf(unit);
		try
		{
			long value = Long.parseLong(index >= 0 ? s.substring(0, s.length() - 1).trim() : s);
			if(index < 0)
			{
				value /= 1000;
				index = 0;
			}
			return value + " " + names[index] + (value == 1 ? "" : "s");
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}
}
