package zalmerio.eye.meta;

import java.util.Properties;

/** A search of meta data by their properties (all must match). */
public class MetaDataSearchQuery
{
	protected final Properties properties = new Properties();

	/**
	 * Properties rejects a null key or value with a NullPointerException.
	 */
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}

	public Properties getProperties()
	{
		return properties;
	}
}
