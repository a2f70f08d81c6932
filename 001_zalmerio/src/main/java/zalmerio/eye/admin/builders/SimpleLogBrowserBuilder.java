/*
 * Holds the details of a single log as strings set by the setters, then copies them onto its
 * LogBrowsingManager in updateBuilder. That step parses the default leap and resolves the time
 * zone. A missing logs directory fails before any field is copied. A bad leap fails after name,
 * id, description, pattern, directory and file name pattern are already set.
 */
package zalmerio.eye.admin.builders;

import java.util.TimeZone;

import lombok.Setter;
import zalmerio.eye.LogBrowsingManager;

/** Builds a single log from its details: name, id, record pattern, logs directory and file name pattern. */
@Setter
public class SimpleLogBrowserBuilder extends LogBrowserBuilder
{
	protected String name;
	protected String logDescription;
	protected String recordPattern;
	/**
	 * Kept as text and parsed in updateBuilder, so a bad value is reported only then.
	 */
	protected String defaultLeap = "25";
	/**
	 * "default", empty or null all mean the server's default time zone.
	 */
	protected String timeZoneId = "default";
	protected String logsDirectory;
	protected String logsFileNamePattern;
	protected String id;
	protected LogBrowsingManager logBrowserManager = new LogBrowsingManager();

	public void setID(String id)
	{
		this.id = id;
	}

	public LogBrowsingManager getLogBrowserManager()
	{
		return logBrowserManager;
	}

	public void updateBuilder() throws ZalmerioBuilderException
	{
		if(logsDirectory == null || logsDirectory.isEmpty()) throw new ZalmerioBuilderException("No logs directory for log " + name);
		logBrowserManager.setName(name);
		// Without an id, the current time in seconds is used; for example 1234567890123 ms gives
		// "1234567890". Two logs built in the same second get the same id.
		logBrowserManager.setID(id == null || id.isEmpty() ? String.valueOf(System.currentTimeMillis() / 1000) : id);
		logBrowserManager.setDescription(logDescription);
		logBrowserManager.setRecordPattern(recordPattern);
		logBrowserManager.setLogsDirectory(logsDirectory);
		logBrowserManager.setLogsFileNamePattern(logsFileNamePattern);
		try
		{
			logBrowserManager.setDefaultLeap(Integer.parseInt(defaultLeap));
		}
		catch(NumberFormatException e)
		{
			throw new ZalmerioBuilderException("Bad default leap " + defaultLeap + " for log " + name);
		}
		boolean isDefault = timeZoneId == null || timeZoneId.isEmpty() || timeZoneId.equals("default");
		logBrowserManager.setUsingDefaultTimeZone(isDefault);
		// TimeZone.getTimeZone returns GMT for an id it does not know, so a misspelt zone does not
		// fail here.
		logBrowserManager.setTimeZone(isDefault ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId));
	}
}
