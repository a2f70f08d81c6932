package zalmerio.eye.admin.upgrade;

import org.apache.log4j.Logger;

/** Upgrade to build 1623 (DataUpgrade.updateExternalConfiguration); that build changed no file of this tree, so it only reports. */
public class DataUpgradeBuild1623
{
	public void doUpgrade()
	{
		// Logs only, so repeated runs change nothing.
		Logger.getLogger(DataUpgradeBuild1623.class).info("upgrade to build 1623");
	}
}
