/*
 * Single process-wide registry of the cloud accounts in use, keyed by account id and fed by the
 * add and remove callbacks. Adding an id already present replaces the account but keeps its
 * original position in the LinkedHashMap. Every access is synchronized on the instance.
 */
package zalmerio.eye.media.cloud;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AccountAdministrationRequest;

/** The cloud accounts (AWS, App Engine, HDFS) in use, told when one is added or removed. */
public class CloudManager
{
	private static final CloudManager instance = new CloudManager();
	protected final Map<String, Account> cloudAccounts = new LinkedHashMap<>();

	public static CloudManager getInstance()
	{
		return instance;
	}

	public synchronized void onAddCloudAccount(Account account, HashMap<?, ?> extraData, boolean isNew)
	{
		cloudAccounts.put(account.getId(), account);
		Logger.getLogger(CloudManager.class).info((isNew ? "new" : "updated") + " cloud account " + account.getTypeAndId());
	}

	public synchronized void onRemoveCloudAccount(AccountAdministrationRequest request)
	{
		cloudAccounts.remove(request.getAccount().getId());
	}

	public synchronized Map<String, Account> getCloudAccounts()
	{
		// Returns a copy, so callers can iterate without the lock and cannot change the registry.
		return new LinkedHashMap<>(cloudAccounts);
	}
}
