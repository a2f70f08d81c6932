package zalmerio.eye.admin.upgrade;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Upgrade of a 4.3 configuration to 4.4, run after Zalmerio.xml was backed up and its version set (DataUpgrade).
 * The 4.4 files this step would bring from the installation directory are not part of this tree, so it only reports.
 */
public class DataUpgrade4_3To4_4
{
	/**
	 * The installation directory; it is only logged, and a null value shows as "null".
	 */
	protected final File dir;

	public DataUpgrade4_3To4_4(File dir)
	{
		this.dir = dir;
	}

	public void doUpgrade()
	{
		// Logs only and touches no file, so running the step again changes nothing.
		Logger.getLogger(DataUpgrade4_3To4_4.class).info("upgrade from 4.3 to 4.4, installation directory " + dir);
	}
}
