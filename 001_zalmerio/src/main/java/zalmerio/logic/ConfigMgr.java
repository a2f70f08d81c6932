package zalmerio.logic;

import org.apache.log4j.Logger;

/** The configuration of the Transaction Expo component, (re)initialized when a licence enables the component. */
public class ConfigMgr
{
	private static final ConfigMgr instance = new ConfigMgr();
	protected boolean initialized = false;

	public static ConfigMgr getInstance()
	{
		return instance;
	}

	/**
	 * Calling it again just logs again; nothing here ever sets initialized back to false.
	 */
	public synchronized void init()
	{
		initialized = true;
		Logger.getLogger(ConfigMgr.class).info("Transaction Expo configuration initialized");
	}

	public boolean isInitialized()
	{
		return initialized;
	}
}
