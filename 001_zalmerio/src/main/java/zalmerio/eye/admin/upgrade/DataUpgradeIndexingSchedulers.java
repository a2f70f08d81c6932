/*
 * Gives an upgraded configuration its user copy of the indexing schedulers file, copied from the
 * system file under the root path. Does nothing when the system file is absent.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileUtil;

/** Gives an upgraded configuration its user copy of the indexing schedulers, copied from the system one. */
public class DataUpgradeIndexingSchedulers
{
	public static final String SYSTEM_SCHEDULER_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/indexingSchedulers.xml";
	public static final String USER_SYSTEM_SCHEDULER_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/indexingSchedulers.user.xml";

	public void doUpgrade()
	{
		File source = new File(SYSTEM_SCHEDULER_FILE);
		if(!source.exists()) return;
		try
		{
			FileUtil.copy(source, new File(USER_SYSTEM_SCHEDULER_FILE), false);
		}
		catch(Exception e)
		{
			// A copy failure is only logged, so the upgrade goes on without the user file.
			Logger.getLogger(DataUpgradeIndexingSchedulers.class).error("Failed to copy " + source, e);
		}
	}
}
