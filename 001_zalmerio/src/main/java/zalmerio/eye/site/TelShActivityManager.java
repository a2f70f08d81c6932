package zalmerio.eye.site;

import zalmerio.eye.media.telsh.TelnetAccountPolicy;

/** The SSH activity rules of the server: the default account policy and the shortest session timeout allowed. */
public class TelShActivityManager
{
	/** one minute */
	public static final long MINIMUM_SESSION_TIMEOUT_INTERVAL = 60 * 1000L;

	private static final TelShActivityManager instance = new TelShActivityManager();

	/**
	 * One default policy shared by every caller, so a change to it is seen by all.
	 */
	private final TelnetAccountPolicy defaultTelnetAccountPolicy = new TelnetAccountPolicy();

	public static TelShActivityManager getInstance()
	{
		return instance;
	}

	public TelnetAccountPolicy getDefaultTelnetAccountPolicy()
	{
		return defaultTelnetAccountPolicy;
	}
}
