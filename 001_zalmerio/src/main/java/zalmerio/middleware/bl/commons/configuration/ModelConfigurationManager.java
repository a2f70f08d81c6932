package zalmerio.middleware.bl.commons.configuration;

import zalmerio.config.Configuration;

/** The configuration of the UI models, loaded in the background at start. */
public class ModelConfigurationManager
{
	private static ModelConfigurationManager instance = null;

	public static synchronized ModelConfigurationManager getInstance()
	{
		if(instance == null) instance = new ModelConfigurationManager();
		return instance;
	}

	/** The UI value (a colour...) the program's properties map prefix+key to, null when none. */
	public String getUIMappingValue(String prefix, String key)
	{
		return Configuration.getInstance().getPropertiesManager().getProperty("ui.mapping." + prefix + key);
	}
}
