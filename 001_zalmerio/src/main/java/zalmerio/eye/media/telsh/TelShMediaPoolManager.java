package zalmerio.eye.media.telsh;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The pools of SSH sessions, one per account, following the account's policy; a disabled account has none. */
public class TelShMediaPoolManager
{
	private static final TelShMediaPoolManager instance = new TelShMediaPoolManager();

	private final Map<String, TelnetAccountPolicy> pools = new ConcurrentHashMap<>();

	public static TelShMediaPoolManager getInstance()
	{
		return instance;
	}

	/** Renews the account's pool after a change of the account: dropped when it is disabled. */
	public void updatePool(TelnetAccount account)
	{
		// Throws ClassCastException if the account holds a policy of another class.
		TelnetAccountPolicy policy = (TelnetAccountPolicy) account.getAccountPolicy();
		// An enabled account without its own policy gets the default SSH policy. A disabled
		// account keeps no entry.
		if (account.isEnabled())
			pools.put(account.getId(), policy != null ? policy : zalmerio.eye.site.TelShActivityManager.getInstance().getDefaultTelnetAccountPolicy());
		else
			pools.remove(account.getId());
	}
}
