package zalmerio.middleware.bl.commons.configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;

/** The configuration of the UI models, loaded in the background at start. */
public class ModelConfigurationManager
{
	private static ModelConfigurationManager instance = null;

	/**
	 * Synchronized so concurrent first calls still create a single instance.
	 */
	public static synchronized ModelConfigurationManager getInstance()
	{
		if(instance == null) instance = new ModelConfigurationManager();
		return instance;
	}

	/** The UI value (a colour...) the program's properties map prefix+key to, null when none. */
	public String getUIMappingValue(String prefix, String key)
	{
		// Plain concatenation: prefix "status." and key "ok" read ui.mapping.status.ok.
		return Configuration.getInstance().getPropertiesManager().getProperty("ui.mapping." + prefix + key);
	}

	/** The model configuration kept as JSON in conf/middleware/&lt;resource&gt;.json under the root, null when none. */
	public ModelConfiguration getModelConfigurationByResource(String resource) throws Exception
	{
		File file = new File(Configuration.ZALMERIO_ROOT_PATH + ActionHelper.ACTIONS_DIR, resource + ".json");
		// A missing file or a directory gives null; malformed JSON still throws.
		if(!file.isFile()) return null;
		return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(file, ModelConfiguration.class);
	}

	/** The actions the user may run: a user context knows no roles, so actions that name roles are kept for the roles check of the view. */
	public List<Action> updateActionsWithSecurity(List<Action> actions, UserContext userContext)
	{
		// Returns a copy, so callers can change the list without touching the configuration's;
		// null stays null.
		return actions == null ? null : new ArrayList<Action>(actions);
	}
}
