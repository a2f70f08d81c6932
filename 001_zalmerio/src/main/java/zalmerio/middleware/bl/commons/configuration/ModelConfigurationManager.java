package zalmerio.middleware.bl.commons.configuration;

/** The configuration of the UI models, loaded in the background at start. */
public class ModelConfigurationManager
{
	private static ModelConfigurationManager instance = null;

	public static synchronized ModelConfigurationManager getInstance()
	{
		if(instance == null) instance = new ModelConfigurationManager();
		return instance;
	}
}
