package zalmerio.eye.admin.upgrade;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileUtil;

/** Gives an upgraded configuration its user copy of the search engine settings, copied from the system one. */
public class DataUpgradeSearchEngineConfiguration
{
	public static final String SEARCH_ENGINE_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/searchEngine.xml";
	public static final String SEARCH_ENGINE_USER_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/searchEngine.user.xml";

	public void doUpgrade()
	{
		File source = new File(SEARCH_ENGINE_FILE);
		// No system file means there is nothing to copy, and that is not an error.
		if(!source.exists()) return;
		try
		{
			// Copy failures are only logged, so the upgrade continues without the user file.
			FileUtil.copy(source, new File(SEARCH_ENGINE_USER_FILE), false);
		}
		catch(Exception e)
		{
			Logger.getLogger(DataUpgradeSearchEngineConfiguration.class).error("Failed to copy " + source, e);
		}
	}
}
