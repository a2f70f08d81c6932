/*
 * Single registry for listener accounts. It maps account ids to modules and log name patterns,
 * runs plugin listeners, and presents each listener account in the address book as an internal log
 * whose id is the prefix plus the account id. The add and remove callbacks keep the maps in step
 * with account changes. Lookups by log id strip the prefix, fetch the account from AddressBook and
 * reject anything that is not a ListenerAccount. The three maps are touched only inside methods
 * synchronized on the instance.
 */
package zalmerio.eye.media.listeners;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.interfaces.Listener;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AccountAdministrationRequest;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.middleware.bl.homepage.pojo.OobListenersAccounts;

/**
 * The listener accounts of the address book and the internal logs of their data ("*internal*;*listener*;*" + account
 * id), the modules their logs go to and the log name pattern of each.
 */
public class ListenersManager
{
	/**
	 * Example: account "a1" has log id "*internal*;*listener*;*a1"; getAccount strips the prefix
	 * to find "a1" again.
	 */
	public static final String INTERNAL_LISTENER_PREFIX = "*internal*;*listener*;*";
	private static final ListenersManager instance = new ListenersManager();
	private static Logger log = Logger.getLogger(ListenersManager.class);

	/**
	 * Account id to module id, filled by addHttpListenerAccount and cleared when the account is
	 * removed.
	 */
	protected final Map<String, String> accountToModule = new HashMap<>();
	protected final Map<String, String> logNamePatterns = new HashMap<>();
	/**
	 * Running plugin listeners by account id. An entry exists only after start returned true.
	 */
	protected final Map<String, Listener> pluginListeners = new HashMap<>();

	public static ListenersManager getInstance()
	{
		return instance;
	}

	/** The listeners of a JSON file (syslogListeners, httpListeners, sapListeners), empty if there is no such file. */
	public Optional<OobListenersAccounts> loadListeners(String path)
	{
		File f = new File(path);
		// A missing path or a directory gives empty without logging. A file that fails to parse is
		// logged and also gives empty.
		if(!f.isFile()) return Optional.empty();
		try
		{
			// Unknown JSON properties are ignored, and fields are filled directly whatever their
			// visibility, so the result class needs no setters.
			ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
					.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
			return Optional.of(mapper.readValue(f, OobListenersAccounts.class));
		}
		catch(Exception e)
		{
			log.error("Failed to read listeners of " + path, e);
			return Optional.empty();
		}
	}

	public synchronized void addHttpListenerAccount(HttpListenerAccount account, String moduleId, String moduleName)
	{
		// The account enters the address book before its module is recorded.
		AddressBook.getInstance().addAccount(account);
		accountToModule.put(account.getId(), moduleId);
	}

	public synchronized void addLogNamePattern(ListenerAccount account, String logNamePattern)
	{
		logNamePatterns.put(account.getId(), logNamePattern);
	}

	public synchronized String getLogNamePattern(String accountId)
	{
		return logNamePatterns.get(accountId);
	}

	public void onAddListenerAccount(ListenerAccount account, HashMap<?, ?> extraData, boolean isNew)
	{
		log.info((isNew ? "new" : "updated") + " listener " + account.getTypeAndId() + " on port " + account.getPort());
	}

	/** Starts the listener of an enabled plugin listener account (stopping the one it replaces); its records go to a PluginListenerDataForwarder. */
	public synchronized void onAddPluginListenerAccount(PluginAccount account)
	{
		// Stopping any listener already running for this id first lets an update replace it. It
		// also ensures that disabling the account or changing its plugin type leaves nothing
		// running.
		onRemovePluginListenerAccount(account);
		if(account.getPluginType() != PluginSubtypes.Listener || !account.isEnabled()) return;
		try
		{
			// Built from the account's plugin key and its user data read as JSON. A failure here
			// or in start is logged and leaves no map entry.
			Listener listener = (Listener)PluginManager.getInstance().createInitializedSubpart(account.getPluginKey(), account.getUserDataAsString(), ConfigurationFileType.JSON);
			// The forwarder gets the account id, so records from this listener can be tied to its
			// account.
			listener.setForwarder(new PluginListenerDataForwarder(account.getId(), listener));
			// A listener whose start returns false is logged and dropped, not kept for a later
			// stop.
			if(listener.start()) pluginListeners.put(account.getId(), listener);
			else log.error("Plugin listener " + account.getTypeAndId() + " did not start");
		}
		catch(Exception e)
		{
			log.error("Failed to start plugin listener " + account.getTypeAndId(), e);
		}
	}

	public synchronized void onRemovePluginListenerAccount(PluginAccount account)
	{
		Listener listener = pluginListeners.remove(account.getId());
		// Unknown ids are ignored, so this can run before every add.
		if(listener != null) listener.stop();
	}

	public synchronized void onRemoveListenerAccount(AccountAdministrationRequest request)
	{
		// Clears the module and pattern entries only. Plugin listeners are stopped by
		// onRemovePluginListenerAccount.
		accountToModule.remove(request.getAccount().getId());
		logNamePatterns.remove(request.getAccount().getId());
	}

	protected List<ListenerAccount> getListenerAccounts()
	{
		List<ListenerAccount> result = new ArrayList<>();
		// Filters by runtime class, so every ListenerAccount subtype, including HTTP listeners, is
		// included.
		for(Account a : AddressBook.getInstance().getAccountsByFilter(a -> a instanceof ListenerAccount)) result.add((ListenerAccount)a);
		return result;
	}

	public List<ModuleMember> getInternalListenerLbmsIds(boolean onlyEnabled)
	{
		List<ModuleMember> result = new ArrayList<>();
		for(ListenerAccount a : getListenerAccounts())
			if(!onlyEnabled || a.isEnabled()) result.add(createModuleMember(a));
		return result;
	}

	public List getInternalListenerLbmsIds()
	{
		List<String> result = new ArrayList<>();
		// Returns only the log ids and always includes disabled listeners.
		for(ModuleMember m : getInternalListenerLbmsIds(false)) result.add(m.getId());
		return result;
	}

	public ModuleMember getListenerModuleMember(String id)
	{
		ListenerAccount account = getAccount(id);
		return account == null ? null : createModuleMember(account);
	}

	/** The internal log of the listener's data, null if the listener does not exist. */
	public LogBrowsingManager getInternalListenerLbm(String id, LbmRequest lbmRequest)
	{
		ListenerAccount account = getAccount(id);
		if(account == null) return null;
		// A new LogBrowsingManager is built on each call, holding the prefixed id, the account
		// name and the account type.
		LogBrowsingManager lbm = new LogBrowsingManager();
		lbm.setID(id);
		lbm.setName(account.getAccountName());
		lbm.setType(account.getType());
		return lbm;
	}

	/** The data of the listener whose internal log has this id, null if there is no such listener. */
	public ListenerAccountLogInfo getListenerAccountLogInfoFromLbmId(String lbmId)
	{
		ListenerAccount account = getAccount(lbmId);
		if(account == null) return null;
		ListenerAccountLogInfo info = new ListenerAccountLogInfo();
		// Only the account id is set; path stays null, which stands for the default directory.
		info.setAccountId(account.getId());
		return info;
	}

	protected ListenerAccount getAccount(String id)
	{
		// Null ids and ids without the prefix are refused before any address book lookup.
		if(id == null || !id.startsWith(INTERNAL_LISTENER_PREFIX)) return null;
		Account account = AddressBook.getInstance().getAccountById(id.substring(INTERNAL_LISTENER_PREFIX.length()));
		// An id of no account, or of an account that is not a listener, gives null.
		return account instanceof ListenerAccount ? (ListenerAccount)account : null;
	}

	protected ModuleMember createModuleMember(ListenerAccount account)
	{
		ModuleMember m = new ModuleMember();
		m.setId(INTERNAL_LISTENER_PREFIX + account.getId());
		m.setName(account.getAccountName());
		// Every listener module member gets the type "Log", whatever the listener's own type.
		m.setType("Log");
		return m;
	}
}
