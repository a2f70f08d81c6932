/*
 * Keeps the in-memory registry of accounts, loaded from one general XML file plus separate
 * listener and plugin XML files, and writes changes back to those files. A single lazily built
 * instance is reused, and it reloads everything from disk when a periodic check finds the files
 * changed. Adding or removing an account updates the map, saves, and reloads from disk. It then
 * notifies the cloud or listener managers, metadata, and host registration as the account type
 * requires. Lookups filter and sort the accounts, and a per-type table of default account ids is
 * kept beside them.
 */
package zalmerio.eye.media;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.log4j.Log4j;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.media.auth.win.WinAuthenticationAccountFilter;
import zalmerio.eye.media.aws.AWSAccount;
import zalmerio.eye.media.cloud.CloudManager;
import zalmerio.eye.media.db.DBAccountFilter;
import zalmerio.eye.media.dfs.hdfs.HDFSAccount;
import zalmerio.eye.media.ext.ExternalMediasManager;
import zalmerio.eye.media.fs.FSAccountFilter;
import zalmerio.eye.media.ftp.FTPAccountFilter;
import zalmerio.eye.media.gae.GAEAccount;
import zalmerio.eye.media.http.HttpAccountFilter;
import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.jms.JMSAccountFilter;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.mail.MailAccountFilter;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.media.remote.RemoteXplgAccountFilter;
import zalmerio.eye.media.sms.SmsAccountFilter;
import zalmerio.eye.media.snmp.SNMPAccountFilter;
import zalmerio.eye.media.telsh.TelnetAccountFilter;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.UpdateHostInfoRequest;
import zalmerio.middleware.bl.homepage.pojo.OobListenersAccounts;

@Log4j
@SuppressWarnings("Convert2Diamond")
public class AddressBook implements XmlCofingFile {

    public static final String XPLG_LOCALHOST = "zalmerio-localhost";
    private static volatile AddressBook instance = null;
    public static final String LISTENERS_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/accounts/listenersAccounts.xml";
    public static final String PLUGINS_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/accounts/pluginsAccounts.xml";
    public static final String ADDRESS_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/general/addressBook.xml";
    /**
     * Account types stored in their own files instead of the general address book file; every type
     * missing from this map is saved as "other" inside ADDRESS_FILE.
     */
    public static final HashMap<AccountType, String> typesToFilePath = new HashMap<AccountType, String>() {{
        put(AccountType.Listener, LISTENERS_FILE);
        put(AccountType.Plugin, PLUGINS_FILE);
    }};
    public static String MAX_DATA_SOURCES_WARN_MSG = "<span class=\"ERRORMESSAGE\">Note that you have reached" +
            "the number of data sources permitted in your license. You will not be" +
            "able to save them.<br> In order to increase" +
            "the number of logs in your license please visit us at &nbsp;" +
            "<a href=\"http://www.vendor.example\" class=\"LINK\" target=\"_new\">http://www.vendor.example</a></span>";

    public static final String ADDRESS_BOOK_TAG = "AddressBook";
    public static final String DEFAULT_ACC_TAG = "DefaultAccounts";
    public static final String TYPE_ATT = "type";
    public static final String ID_ATT = "id";
    /**
     * The read and write locks are used only as monitor objects in synchronized blocks; their lock
     * methods are never called here.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Account id to account, filled only by setConfiguration during init and by addAccount; a
     * Hashtable, so single get and put calls are synchronized on their own.
     */
    final Hashtable<String, Account> idToAccount = new Hashtable<String, Account>();
    /**
     * Account type string to the id of that type's default account, rebuilt from DefaultAccounts
     * elements on every init, so unsaved defaults are lost on a reload.
     */
    final HashMap<String, String> defaultAccounts = new HashMap<String, String>();
    private final FileWatcher fileWatcher = new FileWatcher(ADDRESS_FILE);
    protected FileWatcher accountsFileWatcher = new FileWatcher(Configuration.ZALMERIO_ROOT_PATH + "./conf/accounts");
    private final Set<AddressBookValidator> validators =  Collections.synchronizedSet(new HashSet<>());
    /**
     * Time of the last file-change check made by getInstance, used with TIME_FROM_LAST_CHECK to
     * throttle disk checks.
     */
    private long lastChecked = System.currentTimeMillis();
    @Getter
    protected long lastUpdate = System.currentTimeMillis();
    /**
     * Minimum milliseconds between file-change checks, default 10000; -1 makes every getInstance
     * call check the files.
     */
    protected long TIME_FROM_LAST_CHECK = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("accounts.update.timeFromLastCheck", 10000l);

    /**
     * Orders null accounts first, then by account name ignoring case, so "alpha" sorts before
     * "Beta" because "alpha" < "beta".
     */
    public static Comparator<Account> accountComp = (Account account0, Account account1) -> {
        if (account0 == null && account1 == null) {
            return 0;
        }

        if (account0 == null) {
            return -1;
        }

        if (account1 == null) {
            return 1;
        }

        return account0.getAccountName().toLowerCase().compareTo(account1.getAccountName().toLowerCase());
    };

    /**
     * ExternalMediasManager is initialised before init() because setConfiguration needs it to
     * build external accounts. After loading, each plugin account is handed to ListenersManager.
     */
    protected AddressBook() {
        ExternalMediasManager.getInstance(); //init external medias EagerInitializationSingletons
        init();
        getAccountsByFilter(account -> account instanceof PluginAccount).forEach(account -> ListenersManager.getInstance().onAddPluginListenerAccount((PluginAccount) account));
    }

    /**
     * With the default 10000 ms, a check 12000 ms after the last one returns true (12000 > 10000),
     * and one at 8000 ms returns false.
     */
    public boolean shouldCheckForChange() {
        if (TIME_FROM_LAST_CHECK == -1l) {
            return true;
        }

        return (System.currentTimeMillis() - lastChecked) > TIME_FROM_LAST_CHECK;
    }

    /**
     * The first call builds the instance inside the class lock and returns without any change
     * check. Later calls, once the interval has passed, reload when either the general file or the
     * accounts directory reports a change. Because of the short-circuit ||, the accounts watcher
     * is not queried when the general file has already changed.
     */
    public static AddressBook getInstance() {
        if (instance == null) {
            synchronized (AddressBook.class) {
                if (instance == null) {
                    instance = new AddressBook();
                }
                return instance;
            }
        } else {
            if (instance.shouldCheckForChange()) {
                if (instance.fileWatcher.isFileChanged(true) || instance.accountsFileWatcher.isFileChanged(true)) {
                    instance.init();
                }
                // lastChecked advances whether or not anything changed, so the next check waits a
                // full interval again.
                instance.lastChecked = System.currentTimeMillis();
            }
        }

        return instance;
    }

    public List<Account> getAllAccountList() {
        return getAccountsByFilter(null, null);
    }

    public List<Account> getAccountsByFilter(AddressFilter filter) {
        return getAccountsByFilter(filter, null);
    }

    /**
     * A null filter accepts every account. Visibility is checked only when a user context is
     * given. The result is a new sorted list, so callers may change it without touching the map.
     */
    public List<Account> getAccountsByFilter(AddressFilter filter, UserContext userContext) {
        LinkedList<Account> ret = new LinkedList<Account>();

        synchronized (lock.writeLock()) {
            for (Account account : idToAccount.values()) {
                if (userContext != null && account != null && !userContext.isAccountVisible(account.getId())) {
                    continue;
                }

                if (filter == null) {
                    ret.add(account);
                } else {
                    if (filter.isAccepted(account)) {
                        ret.add(account);
                    }
                }
            }

            ret.sort(accountComp);
        }

        return ret;
    }

    /**
     * Every filter must accept an account (AND). An empty filter list returns no accounts, while a
     * null list returns all visible accounts. A null user context skips visibility checks.
     */
    public List<Account> getAccountsByAllFilters(List<AddressFilter> filters, UserContext userContext) {
        LinkedList<Account> accounts = new LinkedList<>();

        if (filters != null && filters.isEmpty()) {
            return accounts;
        }

        synchronized (lock.writeLock()) {
            for (Account account : idToAccount.values()) {
                if (userContext != null && !userContext.isAccountVisible(account.getId())) {
                    continue;
                }

                if (filters != null) {
                    boolean addAccount = true;

                    for (AddressFilter filter : filters) {
                        if (!filter.isAccepted(account)) {
                            addAccount = false;
                            break;
                        }
                    }

                    if (addAccount) {
                        accounts.add(account);
                    }
                } else {
                    accounts.add(account);
                }
            }

            if (accounts.size() > 1) {
                accounts.sort(accountComp);
            }
        }

        return accounts;
    }

    public void addAccount(Account account) {
        addAccount(account, null);
    }

    public void addAccount(Account account, UserContext userContext) {
        addAccount(account, userContext, null);
    }

    /**
     * Wraps the arguments in an AccountAdministrationRequest; extraData is passed on to the cloud
     * or listener manager.
     */
    public void addAccount(Account account, UserContext userContext, HashMap<?, ?> extraData) {
        AccountAdministrationRequest accountAdminRequest = new AccountAdministrationRequest(account, userContext);
        accountAdminRequest.setExtraData(extraData);

        addAccount(accountAdminRequest);
    }

    /**
     * Order matters: the id is assigned, the licence is checked, the account is stored and saved,
     * metadata is added, type-specific managers are notified, and finally the host is registered.
     * A licence failure throws before anything is stored.
     */
    public void addAccount(AccountAdministrationRequest accountAdminRequest) {
        Account account = accountAdminRequest.getAccount();

        if (account == null) {
            return;
        }

        UserContext userContext = accountAdminRequest.getUserContext();
        HashMap<?, ?> extraData = accountAdminRequest.getExtraData();
        String accountId = account.getId();
        boolean isNew = false;

        // An account without an id counts as new and gets the current time in milliseconds as its
        // id, for example "1700000000000".
        if (StringUtils.isEmpty(accountId)) {
            isNew = true;
            accountId = String.valueOf(System.currentTimeMillis());
            account.setId(accountId);
        }

        if (!validateMaxHosts(account)) {
            throw new IllegalArgumentException("Account " + account.getAccountName() + " exceeds the number of data sources the licence allows");
        }

        // saveAddressBook ends with init(), so after this block the map holds freshly parsed
        // accounts instead of the instance that was passed in.
        synchronized (lock.writeLock()){
            idToAccount.put(accountId, account);
            saveAddressBook();
        }

        if (userContext != null) {
            MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
            mdMgr.addXplgObjMetaData("Account", accountId, userContext, true, true);
        }

        // Cloud accounts are checked first, so a type that is both cloud and listener goes only to
        // CloudManager.
        if (isCloudAccount(account)) {
            CloudManager.getInstance().onAddCloudAccount(account, extraData, isNew);
        } else if (account instanceof ListenerAccount) {
            ListenersManager.getInstance().onAddListenerAccount((ListenerAccount) account, extraData, isNew);
        } else if (account instanceof PluginAccount) {
            ListenersManager.getInstance().onAddPluginListenerAccount((PluginAccount) account);
        }

        addAccountHost(account, userContext, isNew);
    }

    /**
     * Hosts are registered only for new accounts. This happens for any account when
     * hosts.addSSHAccountHost is true (default false), or for cloud-instance accounts while
     * hosts.addCloudInstanaceAccountHost is true (default true). The account name serves as both
     * host and name.
     */
    protected void addAccountHost(Account account, UserContext userContext, boolean isNew) {
        boolean addSSHAccountHost = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("hosts.addSSHAccountHost", false);
        boolean addCloudInstanaceAccountHost = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("hosts.addCloudInstanaceAccountHost", true);
        if (isNew && (addSSHAccountHost || (account.isCloudInstance() && addCloudInstanaceAccountHost))) {
            UpdateHostInfoRequest updateHostInfoRequest = new UpdateHostInfoRequest();
            updateHostInfoRequest.setHost(account.getAccountName());
            updateHostInfoRequest.setName(account.getAccountName());
            updateHostInfoRequest.setDefaultAccountId(account.getId());
            updateHostInfoRequest.setUserContext(userContext);

            HostsManager.getInstance().updateHostInfo(updateHostInfoRequest);
        }
    }

    /**
     * GAE, AWS and HDFS accounts are the types treated as cloud accounts for the add and remove
     * notifications.
     */
    public static boolean isCloudAccount(Account account) {
        return (account instanceof GAEAccount) || (account instanceof AWSAccount) || (account instanceof HDFSAccount);
    }

    public boolean exists(String id) {
        return ((id != null) && idToAccount.containsKey(id));
    }

    /**
     * Returns the result of clone() instead of the stored instance, and falls back to the stored
     * instance if clone() throws. A null or unknown id gives null.
     */
    public Account getAccountById(String id) {
        if (id != null) {
            Account account = idToAccount.get(id);

            if (account != null) {
                try {
                    return (Account) account.clone();
                } catch (Exception e) {
                    return account;
                }
            }
        }

        return null;
    }

    /**
     * Matches the name exactly, with case counting. If several accounts share the name, the first
     * in Hashtable iteration order wins.
     */
    public Account getAccountByName(String name) {
        synchronized (lock.writeLock()) {
            if (name != null) {
                for (Account account : idToAccount.values()) {
                    if (account.getAccountName().equals(name)) {
                        try {
                            return (Account) account.clone();
                        } catch (Exception e) {
                            return account;
                        }
                    }
                }
            }

            return null;
        }
    }

    public void removeAccount(String id) {
        removeAccount(id, null);
    }

    /**
     * Ids that are null or not in the map are ignored without error.
     */
    public void removeAccount(String id, UserContext userContext) {
        if (id != null) {
            Account account = idToAccount.get(id);

            if (account != null) {
                AccountAdministrationRequest accountAdminRequest = new AccountAdministrationRequest(account, userContext);
                removeAccount(accountAdminRequest);
            }
        }
    }

    /**
     * Non-removable accounts throw IllegalArgumentException. Every registered validator runs
     * before any change, so an exception from one aborts the removal. Managers are notified before
     * the entry is dropped and saved, and metadata is removed last.
     */
    public void removeAccount(AccountAdministrationRequest accountAdminRequest) {
        Account account = accountAdminRequest.getAccount();
        if (account != null) {
            if (!(account.isRemovable())) {
                throw new IllegalArgumentException((new StringBuilder())
                        .append("Account ")
                        .append(account.getAccountName())
                        .append(" (").append(account.getId()).append(") is not removable")
                        .toString());
            }

            for(AddressBookValidator validator : validators){
                validator.beforeRemoveAccount(account);
            }

            if (isCloudAccount(account)) {
                CloudManager.getInstance().onRemoveCloudAccount(accountAdminRequest);
            } else if (account instanceof ListenerAccount) {
                ListenersManager.getInstance().onRemoveListenerAccount(accountAdminRequest);
            } else if (account instanceof PluginAccount) {
                ListenersManager.getInstance().onRemovePluginListenerAccount((PluginAccount) account);
            }

            synchronized (lock.writeLock()){
                // The key is taken from the account in the request, not from the id passed to the
                // two-argument overload.
                idToAccount.remove(account.getId());
                saveAddressBook();
            }

            MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
            mdMgr.removeXplgObjectMetaData("Account", account.getId(), accountAdminRequest.getUserContext(), true);
        }
    }

    /**
     * getConfiguration writes the listener and plugin files as a side effect, then the general
     * file is written. init() then reloads all three from disk. Errors are logged and not
     * rethrown, so callers cannot tell that a save failed.
     */
    public synchronized void saveAddressBook() {
        synchronized (lock.writeLock()) {
            try {
                Document doc = XMLUtil.buildXml();
                Element elem = getConfiguration(doc);

                // A null element skips the write of the general file, but init() still reloads
                // from disk.
                if (elem != null) {
                    doc.appendChild(elem);
                    XMLUtil.saveXml(doc, new File(ADDRESS_FILE));
                }

                init();
            } catch (Exception e) {
                log.error("Failed to save address book", e);
            }
        }
    }

    /**
     * Both maps are cleared before loading, so accounts and defaults that were never saved are
     * dropped. The general file is read first; a later file holding the same id overwrites the
     * earlier entry.
     */
    private void init() {
        synchronized (lock.writeLock()) {
            idToAccount.clear();
            defaultAccounts.clear();
            loadFile(new File(ADDRESS_FILE));

            for (AccountType key : typesToFilePath.keySet()) {
                loadFile(new File(typesToFilePath.get(key)));
            }

            lastUpdate = System.currentTimeMillis();
        }
    }

    /**
     * A missing file is skipped silently. Parsing is tried up to 3 times. The first failure logs
     * the error and reads addressBookLoadRetrySleepInterval (default 1000 ms), and each retry is
     * preceded by that sleep. A value of -1 or below stops after the first failure.
     */
    private void loadFile(File addressBookFile) {
        if (addressBookFile.exists()) {
            long addressBookLoadRetrySleepInterval = -1;

            for (int i = 0; i < 3; i++) {
                try {
                    Document doc = XMLUtil.parseXML(addressBookFile.getAbsolutePath());
                    NodeList nl = doc.getElementsByTagName(ADDRESS_BOOK_TAG);
                    // Only the first AddressBook element is used; if there is none, item(0) is
                    // null and setConfiguration does nothing.
                    setConfiguration((Element) nl.item(0));
                    break;
                } catch (Exception e) {
                    if (i == 0) {
                        log.error("Failed to load address book", e);
                        addressBookLoadRetrySleepInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("addressBookLoadRetrySleepInterval", 1000L);
                    }

                    if (addressBookLoadRetrySleepInterval > -1) {
                        try {
                            // An interrupt during the sleep is swallowed and the next attempt
                            // follows at once.
                            Thread.sleep(addressBookLoadRetrySleepInterval);
                        } catch (InterruptedException ex) {
                        }
                    } else {
                        break;
                    }
                }
            }
        }
    }

    public static final String SYSTEM_ACCOUNTS_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/accounts/systemAccounts.json";
    /**
     * Set before loading, so system accounts are attempted only once per instance even when
     * loading fails.
     */
    private boolean systemAccountsCreated = false;

    /**
     * Makes sure the predefined system accounts exist before the lookup.
     */
    public Account getSystemAccount(String accountId) {
        createSystemAccounts();
        return getAccountById(accountId);
    }

    /**
     * Adds each HTTP listener from the JSON file that has a non-empty id not already in the map.
     * An exception stops the remaining listeners in the loop and is only logged.
     */
    public synchronized void createSystemAccounts() {
        if (!systemAccountsCreated) {
            systemAccountsCreated = true;
            Optional<OobListenersAccounts> accountsFromFile = ListenersManager.getInstance().loadListeners(SYSTEM_ACCOUNTS_FILE);
            if (accountsFromFile.isPresent()) {
                try {
                    for (HttpListenerAccount listener : accountsFromFile.get().getHttpListeners()) {
                        String listenerId = listener.getId();
                        if (StringUtils.isNotEmpty(listenerId) && getAccountById(listenerId) == null) {
                            ListenersManager.getInstance().addHttpListenerAccount(listener, "httpListenersModule", "httpListenersModule");
                        }
                    }
                } catch (Exception e) {
                    log.error("Couldn't initiate predefined listener", e);
                }
            }
        }
    }

    /**
     * Adds to the map without clearing it; init() does the clearing. External accounts are built
     * by ExternalMediasManager from their classKey, others by Configurator from the element. A
     * null result is skipped, and each built account then reads its own settings from the element.
     */
    @Override
    public void setConfiguration(Element element) {
        synchronized (lock.writeLock()) {
            if (element != null) {
                NodeList nodes = element.getElementsByTagName("Account");

                for (int i = 0; i < nodes.getLength(); i++) {
                    Element el = (Element) nodes.item(i);
                    boolean isExternal = XMLUtil.getAttribute(el, "isExternal", false);
                    Object obj;

                    if (isExternal) {
                        String className = XMLUtil.getAttribute(el, "classKey", null);
                        obj = ExternalMediasManager.getInstance().createExternalAccount(className);
                    } else {
                        obj = Configurator.createInstance(el);
                    }

                    if (obj != null) {
                        Account account = (Account) obj;
                        account.setConfiguration(el);
                        idToAccount.put(account.getId(), account);
                    }
                }

                setDefaultAccountsElements(element);
            }
        }
    }

    /**
     * Each DefaultAccounts child maps its type attribute to its id attribute. A repeated type
     * keeps the last id.
     */
    private void setDefaultAccountsElements(Element elem) {
        List<Element> list = XMLUtil.getChildsElementsByTagName(elem, AddressBook.DEFAULT_ACC_TAG);
        for (Element tmp : list) {
            if (tmp != null) {
                String type = tmp.getAttribute(AddressBook.TYPE_ATT);
                String id = tmp.getAttribute(AddressBook.ID_ATT);
                defaultAccounts.put(type, id);
            }
        }
    }

    /**
     * Every type in typesToFilePath gets a list up front, so each of those files is rewritten on
     * every save, as an empty AddressBook when it has no accounts. Only "other" accounts and the
     * defaults go into the returned element.
     */
    @Override
    public Element getConfiguration(Document doc) {
        synchronized (lock.readLock()) {
            HashMap<AccountType, List<Account>> accountsByTypes = new HashMap<AccountType, List<Account>>();
            typesToFilePath.keySet().forEach((type) -> {
                accountsByTypes.put(type, new ArrayList<>());
            });
            Element elem = doc.createElement(ADDRESS_BOOK_TAG);
            getDefaultAccountsElements(elem, doc);

            for (Account account : idToAccount.values()) {
                AccountType accType = getAccountType(account);
                if (accType == AccountType.other) {
                    Element ae = account.getConfiguration(doc);

                    if (ae != null) {
                        elem.appendChild(ae);
                    }
                } else {
                    accountsByTypes.get(accType).add(account);
                }
            }
            saveAccountsByTypes(accountsByTypes);
            return elem;
        }
    }

    /**
     * Listener is tested before Plugin, so an account of both kinds is stored with the listeners.
     */
    public AccountType getAccountType(Account account) {
        if (account instanceof ListenerAccount) {
            return AccountType.Listener;
        } else if (account instanceof PluginAccount) {
            return AccountType.Plugin;
        } else {
            return AccountType.other;
        }
    }

    /**
     * Writes each type's accounts to the file path registered for that type in typesToFilePath.
     */
    private void saveAccountsByTypes(HashMap<AccountType, List<Account>> accounts) {
        for (Map.Entry<AccountType, List<Account>> accountTypeVsAccount : accounts.entrySet()) {
            String path = typesToFilePath.get(accountTypeVsAccount.getKey());
            saveAccountsToPath(accountTypeVsAccount.getValue(), path);
        }
    }

    /**
     * Write errors are logged per file, so a failure on one type's file does not stop the others
     * or the general file.
     */
    private void saveAccountsToPath(List<Account> accounts, String path) {
        try {
            Document doc = XMLUtil.buildXml();
            Element elem = doc.createElement(ADDRESS_BOOK_TAG);

            for (Account account : accounts) {
                Element e = account.getConfiguration(doc);
                elem.appendChild(e);
            }

            doc.appendChild(elem);
            XMLUtil.saveXml(doc, new File(path));
        } catch (Exception e) {
            log.error("Failed to open Document for Account (path: " + path + ")", e);
        }
    }

    /**
     * Entries with a null type or id are left out of the saved XML.
     */
    private void getDefaultAccountsElements(Element elem, Document doc) {
        synchronized (lock.readLock()) {
            for (Map.Entry<String, String> entry : defaultAccounts.entrySet()) {
                String type = entry.getKey();
                String id = entry.getValue();

                if ((type != null) && (id != null)) {
                    Element e = doc.createElement(DEFAULT_ACC_TAG);
                    e.setAttribute(TYPE_ATT, type);
                    e.setAttribute(ID_ATT, id);
                    elem.appendChild(e);
                }
            }
        }
    }

    public String getDefaultAccount(String type) {
        synchronized (lock.readLock()) {
            return defaultAccounts.get(type);
        }
    }

    /**
     * Clears the default for the account's type only when the current default is this account. The
     * change reaches disk only on the next saveAddressBook.
     */
    public void removeAsDefault(Account account) {
        if (account != null) {
            synchronized (lock.writeLock()) {
                String defAccId = defaultAccounts.get(account.getType());

                if (defAccId != null) {
                    if (defAccId.equals(account.getId())) {
                        defaultAccounts.remove(account.getType());
                    }
                }
            }
        }
    }

    /**
     * Replaces any previous default for the account's type; not written to disk until
     * saveAddressBook runs.
     */
    public void setAsDefault(Account account) {
        if (account != null) {
            synchronized (lock.writeLock()) {
                defaultAccounts.put(account.getType(), account.getId());
            }
        }
    }

    /**
     * Compares the account's id with the stored default id for its type; false for a null account
     * or a type with no default.
     */
    public boolean isDefaultAccount(Account acc) {
        if (acc == null) {
            return false;
        }

        String defAccId = getDefaultAccount(acc.getType());

        if (defAccId == null) {
            return false;
        }

        return (acc.getId()).equals(defAccId);
    }

    /**
     * Counts accounts with a non-null host, collected into a Set, so accounts equal under
     * Account.equals count once.
     */
    public int getAccountsHostsCount() {
        List<Account> accounts = getAllAccountList();
        return (accounts.stream().filter(account -> account.getHost() != null).collect(Collectors.toSet())).size();
    }

    /**
     * A negative allowance from the licence means no limit, so the check passes.
     */
    public boolean validateMaxHosts() {
        ZalmerioManagment zalmerioMgr = SiteManagment.getInstance().getZalmerioManagment();
        int maxDS = zalmerioMgr.getAllowedNumberOfDS();

        if (maxDS >= 0) {
            int currDSCount = getAccountsHostsCount();
            return currDSCount <= maxDS;
        }

        return true;
    }

    /** True when the licence allows the hosts of the accounts with this one added (or replacing its older self). */
    public boolean validateMaxHosts(Account account) {
        int maxDS = SiteManagment.getInstance().getZalmerioManagment().getAllowedNumberOfDS();
        if (maxDS >= 0 && account.getHost() != null) {
            Map<String, Account> accounts = new HashMap<>(idToAccount);
            accounts.put(account.getId(), account);
            return accounts.values().stream().filter(a -> a.getHost() != null).count() <= maxDS;
        }
        return true;
    }

    /**
     * An account whose id is already stored is returned as given, not as the stored copy.
     * Otherwise the first stored account of the same type with the same settings is returned, or
     * null when the type has no filter.
     */
    public Account getAccountByProperties(Account account) {
        if (account != null) {
            if (exists(account.getId())) {
                return account;
            }

            AddressFilter filter = getFilterByAccount(account);

            if (filter != null) {
                List<Account> accounts = getAccountsByFilter(filter);

                if ((accounts != null) && !accounts.isEmpty()) {
                    for (Account a : accounts) {
                        if (a.hasSameSettings(account)) {
                            return a;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Maps the account type string to its filter; "auth", "winEvent" and "winAuthentication" share
     * one filter, and other types get null.
     */
    public AddressFilter getFilterByAccount(Account account) {
        if (account != null) {
            String accountType = account.getType();
            AddressFilter filter;

            switch (accountType) {
                case "http":
                    filter = new HttpAccountFilter();
                    break;
                case "ftp":
                    filter = new FTPAccountFilter();
                    break;
                case "ssh":
                    filter = new TelnetAccountFilter();
                    break;
                case "fs":
                    filter = new FSAccountFilter();
                    break;
                case "email":
                    filter = new MailAccountFilter();
                    break;
                case "db":
                    filter = new DBAccountFilter();
                    break;
                case "sms":
                    filter = new SmsAccountFilter();
                    break;
                case "jms":
                    filter = new JMSAccountFilter();
                    break;
                case "snmp":
                    filter = new SNMPAccountFilter();
                    break;
                case "remote":
                    filter = new RemoteXplgAccountFilter();
                    break;
                case "auth":
                case "winEvent":
                case "winAuthentication":
                    filter = new WinAuthenticationAccountFilter();
                    break;
                default:
                    filter = null;
                    break;
            }

            return filter;
        }

        return null;
    }

    public List<Account> getCloudInstanceAccounts(String cloudAccountId) {
        return getCloudInstanceAccounts(cloudAccountId, null);
    }

    /**
     * Iterates a shallow clone of the Hashtable so concurrent adds or removes cannot disturb the
     * loop. A null or empty cloud account id gives an empty list.
     */
    public List<Account> getCloudInstanceAccounts(String cloudAccountId, AddressFilter filter) {
        List<Account> cloudInstanceAccounts = new ArrayList<Account>();

        if ((cloudAccountId != null) && !cloudAccountId.isEmpty()) {
            Hashtable<String, Account> tmp = (Hashtable<String, Account>) idToAccount.clone();
            for (Account account : tmp.values()) {
                if ((cloudAccountId.equals(account.getCloudAccountId()))
                        && ((filter == null) || filter.isAccepted(account))) {
                    cloudInstanceAccounts.add(account);
                }
            }

        }

        return cloudInstanceAccounts;
    }

    public HashMap<String, Account> getCloudInstanceAccountsByInstanceId(String cloudAccountId) {
        return getCloudInstanceAccountsByInstanceId(cloudAccountId, null);
    }

    /**
     * Keys the result by cloud instance id; two accounts with the same instance id keep only the
     * later one in iteration order.
     */
    public HashMap<String, Account> getCloudInstanceAccountsByInstanceId(String cloudAccountId, AddressFilter filter) {
        HashMap<String, Account> cloudInstanceAccountsByInstaceId = new HashMap<String, Account>();

        if ((cloudAccountId != null) && !cloudAccountId.isEmpty()) {
            Hashtable<String, Account> tmp = (Hashtable<String, Account>) idToAccount.clone();

            for (Account account : tmp.values()) {
                if ((cloudAccountId.equals(account.getCloudAccountId()))
                        && ((filter == null) || filter.isAccepted(account))) {
                    cloudInstanceAccountsByInstaceId.put(account.getCloudInstanceId(), account);
                }
            }
        }

        return cloudInstanceAccountsByInstaceId;
    }

    /**
     * The id must belong to a PluginAccount, otherwise the cast throws ClassCastException. Going
     * through getInstance() may trigger a reload check first.
     */
    public JSONObject getPluginUserDataByAccountId(String accountId) {
        PluginAccount pluginAccount = (PluginAccount) getInstance().getAccountById(accountId);

        if (pluginAccount == null) {
            return null;
        }

        return pluginAccount.getUserData();
    }

    /**
     * The set is synchronized, and a validator equal to one already registered is not added twice.
     */
    public void registerValidator(AddressBookValidator validator){
        validators.add(validator);
    }

    /**
     * Validators are asked only when the account is currently enabled, and refuse by throwing
     * IllegalArgumentException to the caller.
     */
    public void validateDisableAccount(Account account) throws IllegalArgumentException {
        if(account != null && account.isEnabled()) {
            for (AddressBookValidator validator : validators) {
                validator.beforeDisableAccount(account);
            }
        }
    }
}
