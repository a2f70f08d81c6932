package zalmerio.eye.media.listeners;

import com.zalmerio.plugins.common.interfaces.LogInfoQuery;
import com.zalmerio.plugins.common.interfaces.PluginDataForwarderMessage;

import lombok.Getter;
import lombok.Setter;

/** The log of a plugin listener's records as the listener sets it (setLogInfo), asked with the columns of its first record. */
@Getter
@Setter
public class PluginListenerLogInfo implements LogInfoQuery
{
	/**
	 * This is the first record of the log, and getColumnValue answers from it for as long as this
	 * info exists.
	 */
	protected final PluginDataForwarderMessage record;
	protected String pattern;
	protected String charset;
	protected String timezoneId;
	protected String logName;
	protected String templateId;

	public PluginListenerLogInfo(PluginDataForwarderMessage record)
	{
		this.record = record;
	}

	@Override
	public Object getColumnValue(String columnName)
	{
		// Names match exactly and case-sensitively, and any other name gives null. A null name
		// throws NullPointerException.
		switch(columnName)
		{
			case "Time": return record.getTimestamp();
			case "Host": return record.getHost();
			case "Application": return record.getApplication();
			case "Extra Info": return record.getExtraInfo();
			case "Message": return record.getMessage();
			default: return null;
		}
	}
}
