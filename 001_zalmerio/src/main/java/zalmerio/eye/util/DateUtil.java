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
		// E.g. 3725000 ms is 3725 s: "1 hours 2 min 5 sec"; 3600000 ms is just "1 hours". Parts
		// under a second are dropped.
		if(seconds >= 3600) sb.append(seconds / 3600).append(" hours");
		if(seconds % 3600 >= 60) sb.append(sb.length() > 0 ? " " : "").append(seconds % 3600 / 60).append(" min");
		// Seconds are added when nonzero or when nothing else was, so the text is never empty:
		// under 1 s gives "0 sec".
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
			// The steps are ascending, so the search stops at the first step not below the current
			// one; the result is never larger than currentStep.
			if(step >= currentStep) break;
			// E.g. a 24 h range, minStep 1 min, maxSteps 100: 1 min gives 1440 steps, 5 min 288,
			// 10 min 144, 15 min 96, so 15 min when currentStep is larger.
			if(step >= minStep && diff / step <= maxSteps) return step;
		}
		return currentStep;
	}

	/** The length in ms of a time unit description (s, m, h, d, w, month and their names), -1 when unknown. */
	public static long getTimeUnitByDesc(String unit)
	{
		if(unit == null) return -1;
		switch(unit.trim().toLowerCase())
		{
			case "s": case "sec": case "second": case "seconds": return 1000L;
			case "m": case "min": case "minute": case "minutes": return MINUTE;
			case "h": case "hour": case "hours": return HOUR;
			case "d": case "day": case "days": return DAY;
			// A week is 7 days; a month is fixed at 30 days.
			case "w": case "week": case "weeks": return 604800000L;
			case "month": case "months": return 2592000000L;
			default: return -1;
		}
	}

	/** The ms of a time interval description such as "1d", "30m" or "2 hours", -1 when it is not one. */
	public static long getDescriptiveTimeInterval(String interval)
	{
		// interval must not be null.
		String s = interval.trim();
		int i = 0;
		while(i < s.length() && Character.isDigit(s.charAt(i))) i++;
		// Leading digits, then a unit with optional spaces: "2 hours" is 2 * 3600000. No leading
		// digit (a sign, a blank) gives -1, as does "1.5h", whose unit ".5h" is unknown.
		long unit = i == 0 ? -1 : getTimeUnitByDesc(s.substring(i));
		return unit == -1 ? -1 : Long.parseLong(s.substring(0, i)) * unit;
	}

	/** The start of the step (of the given length in ms) the time falls in. */
	public static long getStartTimeByStep(long time, long step)
	{
		// Rounds down to a multiple of step counted from the epoch, e.g. 125000 with step 60000
		// gives 120000. step must not be 0.
		return time - time % step;
	}

	/** A time interval property ("30m", "24h", "7d", "2w", "45s", or ms) as text ("24 hours"); null when it cannot be read. */
	public static String getDescriptiveTimeIntervalDisplay(String interval)
	{
		if(interval == null) return null;
		String s = interval.trim().toLowerCase();
		if(s.isEmpty()) return null;
		char unit = s.charAt(s.length() - 1);
		String[] names = {"second", "minute", "hour", "day", "week"};
		// The last character picks the unit. With none of s, m, h, d, w the whole text is ms,
		// shown in whole seconds: "90000" gives "90 seconds", "1500" gives "1 second".
		int index = "smhdw".indexOf(unit);
		try
		{
			long value = Long.parseLong(index >= 0 ? s.substring(0, s.length() - 1).trim() : s);
			if(index < 0)
			{
				value /= 1000;
				index = 0;
			}
			// Plural unless exactly 1: "1d" gives "1 day", "2w" gives "2 weeks".
			return value + " " + names[index] + (value == 1 ? "" : "s");
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}
}
