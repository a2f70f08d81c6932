/*
 * Setters configure the pattern, charset, timezone, log name and template id, and getColumnValue
 * returns a value by column name.
 */
package com.zalmerio.plugins.common.interfaces;

public interface LogInfoQuery {

	Object getColumnValue(String columnName);

	void setPattern(String pattern);

	void setCharset(String charset);
	
	void setTimezoneId(String timezoneId);

	void setLogName(String logName);
	
	void setTemplateId(String templateId);
}
