package zalmerio.eye.util;

/** Time helpers. */
public class DateUtil
{
	protected static final long MINUTE = 60 * 1000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
	protected static final long[] PREDEFINED_STEPS = {MINUTE, 5 * MINUTE, 10 * MINUTE, 15 * MINUTE, 30 * MINUTE, HOUR, 2 * HOUR, 3 * HOUR, 6 * HOUR,
			12 * HOUR, DAY, 7 * DAY, 30 * DAY};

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
}
