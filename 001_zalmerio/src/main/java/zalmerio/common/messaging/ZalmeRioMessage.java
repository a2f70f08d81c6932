package zalmerio.common.messaging;

import java.io.Serializable;
import java.util.Properties;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/** A message between ZalmeRio nodes: an id, the sender's session, properties and an error if it failed. */
@Getter
@Setter
public class ZalmeRioMessage implements Serializable
{
	protected String messageId = UUID.randomUUID().toString();
	protected String sessionId;
	protected Properties propertiesList = new Properties();
	protected String error;
	protected transient Throwable errorCause;

	public void setProperty(String key, String value)
	{
		propertiesList.setProperty(key, value);
	}

	public String getProperty(String key)
	{
		return propertiesList.getProperty(key);
	}

	public void setError(String error, Throwable cause)
	{
		this.error = error;
		this.errorCause = cause;
	}
}
