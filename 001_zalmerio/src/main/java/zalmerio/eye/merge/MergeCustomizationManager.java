package zalmerio.eye.merge;

import java.util.LinkedHashMap;
import java.util.Map;

import zalmerio.eye.CustomizationManager;

/** The customization of a merged log: its columns and the colour each merged log is shown in. */
public class MergeCustomizationManager extends CustomizationManager
{
	/**
	 * Logs keep the order in which they were first set, and setting a colour again keeps the log's
	 * place. An unknown id gives null.
	 */
	protected final Map<String, String> logColors = new LinkedHashMap<>();

	public void setLogColor(String logId, String color)
	{
		logColors.put(logId, color);
	}

	public String getLogColor(String logId)
	{
		return logColors.get(logId);
	}
}
