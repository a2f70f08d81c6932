package zalmerio.eye.util;

/** Time spans: the predefined time steps of the search index and a readable form of a span. */
public class DateUtil
{
	protected static final long SECOND = 1000L, MINUTE = 60 * SECOND, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
	protected static final long[] PREDEFINED_STEPS = {MINUTE, 5 * MINUTE, 10 * MINUTE, 15 * MINUTE, 30 * MINUTE, HOUR, 2 * HOUR, 3 * HOUR, 6 * HOUR,
			12 * HOUR, DAY, 7 * DAY, 30 * DAY};

	/**
	 * The smallest predefined step of at least minStep that cuts the time range into at most maxSteps steps; the
	 * current step when no predefined step below it does.
	 */
	public static long getSteps(long startTime, long endTime, long minStep, long currentStep, int maxSteps)
	{
		long diff = endTime - startTime;
		for(long step : PREDEFINED_STEPS)
		{
			if(step >= currentStep) break;
			if(step >= minStep && diff / step <= maxSteps) return step;
		}
		return currentStep;
	}

	/** The span as days, hours, minutes and seconds, e.g. "2d 3h 0m 5s" (the leading zero units left out). */
	public static String formatTime(long millis)
	{
		long[] units = {DAY, HOUR, MINUTE, SECOND};
		String[] names = {"d", "h", "m", "s"};
		StringBuilder result = new StringBuilder();
		for(int i = 0; i < units.length; i++)
		{
			long value = millis / units[i];
			millis %= units[i];
			if(value > 0 || result.length() > 0 || i == units.length - 1) result.append(result.length() > 0 ? " " : "").append(value).append(names[i]);
		}
		return result.toString();
	}
}
