package zalmerio.eye.admin.upgrade;

import org.apache.log4j.Logger;

/** Upgrade to build 3717 (DataUpgrade.updateExternalConfiguration); that build changed no file of this tree, so it only reports. */
public class DataUpgradeBuild3717
{
	public void doUpgrade()
	{
		// Logs only, so repeated runs change nothing.
		Logger.getLogger(DataUpgradeBuild3717.class).info("upgrade to build 3717");
	}
}
