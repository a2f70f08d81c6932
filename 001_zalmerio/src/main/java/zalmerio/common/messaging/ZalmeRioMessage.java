package zalmerio.common.messaging;

import java.io.File;
import java.io.ObjectInputFilter;
import java.io.Serializable;
import java.util.Properties;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A message between ZalmeRio nodes: an id, the sender's session, the key of the handler that consumes it, properties,
 * a data object, an error if it failed, and files sent after it (MessageFileUtil).
 */
@Getter
@Setter
public class ZalmeRioMessage implements Serializable
{
	/** The classes a received message may hold: ZalmeRio's own and the JDK's. */
	public static final ObjectInputFilter CLASSES_FILTER = ObjectInputFilter.Config.createFilter("zalmerio.**;com.zalmerio.**;java.**;!*");

	protected String messageId = UUID.randomUUID().toString();
	protected String sessionId;
	protected String handlerKey;
	protected Properties propertiesList = new Properties();
	protected Object data;
	protected String error;
	protected transient Throwable errorCause;
	protected transient File[] files;

	public ZalmeRioMessage()
	{
	}

	public ZalmeRioMessage(String handlerKey)
	{
		this.handlerKey = handlerKey;
	}

	public void setProperty(String key, String value)
	{
		propertiesList.setProperty(key, value);
	}

	public String getProperty(String key)
	{
		return propertiesList.getProperty(key);
	}

	public long getPropertyAsLong(String key, long defaultValue)
	{
		try
		{
			return Long.parseLong(getProperty(key));
		}
		catch(Exception e)
		{
			return defaultValue;
		}
	}

	public Properties getProperties()
	{
		return propertiesList;
	}

	public void setError(String error)
	{
		this.error = error;
	}

	public void setError(String error, Throwable cause)
	{
		this.error = error;
		this.errorCause = cause;
	}

	/** The error set on the message, or the "error" property a failed receive leaves. */
	public String getError()
	{
		return error != null ? error : getProperty("error");
	}

	public boolean containsError()
	{
		return getError() != null || errorCause != null;
	}
}
