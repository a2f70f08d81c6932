package zalmerio.eye.util;

/** Time helpers. */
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
}
