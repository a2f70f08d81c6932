package zalmerio.eye.system.monitor;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;

/**
 * A monitor of the system health; its settings (display names, remarks, conditions and severities of the values it
 * reports) come from its properties file under conf/general/systemHealth/ (read over its .defaults and .custom).
 */
public abstract class ZalmeRioSystemHealthMonitor
{
	protected PropertyManager config = new PropertyManager();

	public void setConfigurationFile(String name)
	{
		// The name is a file under conf/general/systemHealth/ of the root; calling again points
		// the same PropertyManager at another file.
		config.setConfiguration(Configuration.ZALMERIO_ROOT_PATH + "conf/general/systemHealth/" + name);
	}
}
