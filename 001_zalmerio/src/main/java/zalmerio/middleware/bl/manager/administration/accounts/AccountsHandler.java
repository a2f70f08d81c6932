/*
 * Converts accounts between the core address-book model (the zalmerio.eye.media account classes)
 * and the middleware pojo model, and runs list, get, save, verify, enable and delete on top of
 * that conversion. Reads go from AddressBook through convertModel, which picks a per-type getX
 * builder; writes go through getCoreAccount, which picks a per-type getCoreX builder. The SSH and
 * remote builders validate first and may return an ErrorAccount, which saveAccount and
 * verifyAccount hand to writeAndThrowError. Passwords the client leaves null are refilled from the
 * stored account with the same id, and empty secure plugin fields keep their stored values. SSH
 * policy times are stored in milliseconds on the core side and shown as a number plus a unit. A
 * static host/port limiter is shared by every instance, and the userContext field must be set
 * before the bulk enable and delete methods run.
 */
package zalmerio.middleware.bl.manager.administration.accounts;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.AccountAdministrationRequest;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.AddressFilter;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.media.aws.AWSAccount;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.XpoDriverInfo;
import zalmerio.eye.media.db.XpoDriversManager;
import zalmerio.eye.media.db.admin.DBAccountBuilder;
import zalmerio.eye.media.db.admin.DBAccountBuilderFactory;
import zalmerio.eye.media.dfs.hdfs.HDFSAccount;
import zalmerio.eye.media.error.ErrorAccount;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.media.ext.ExternalMediasManager;
import zalmerio.eye.media.gae.GAEAccount;
import zalmerio.eye.media.jms.JMSAccount;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.media.security.account.AccountVerificationLimitRequest;
import zalmerio.eye.media.security.account.limiter.AccountVerificationHostPortLimiter;
import zalmerio.eye.media.snmp.SNMPAccount;
import zalmerio.eye.media.telsh.TelShMediaPoolManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.media.telsh.TelnetAccountPolicy;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.remote.RemoteApiHelper;
import zalmerio.eye.site.TelShActivityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.ModelHandler;
import zalmerio.middleware.bl.commons.configuration.Action;
import zalmerio.middleware.bl.commons.configuration.ActionHelper;
import zalmerio.middleware.bl.commons.results.GenericResult;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.DatabaseAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.DueFieldWrapper;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.EnableAccountDetails;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.GoogleAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.HadoopAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.MultipleAccountIdsDetails;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.S3Account;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPVersion;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.SshAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.WindowsAccount;
import zalmerio.middleware.bl.manager.administration.pojo.enums.AccountStatus;
import zalmerio.tools.ZalmerioSystemInfo;

public class AccountsHandler extends ModelHandler{
	
	private static final Logger log = Logger.getLogger(AccountsHandler.class);
	/**
	 * External-account subtype string that marks an ExternalAccount as S3. convertModel details
	 * only external accounts of this subtype, and getCoreExternalAccount passes it to
	 * ExternalMediasManager to create one.
	 */
	private static final String EXT_S3_TYPE = "s3";

	/**
	 * Set through setUserContext. The bulk enable and delete methods and
	 * getSourceTypeFromAccountID read it; the other public methods take a context parameter
	 * instead.
	 */
	private UserContext userContext;

	/**
	 * Read once, when the class loads, from the account.types property; a later property change is
	 * not seen. The format is entries separated by ';', each "type,display name", and the two
	 * parsers below skip any entry that does not split into exactly two parts.
	 */
	private static String accountTypesStr = Configuration.getInstance().getPropertiesManager().getProperty("account.types","ssh,SSH;winAuthentication,Windows Authentication;remote,Remote ZalmeRio;db,Database;hdfs,Hadoop;s3,AWS S3 Bucket;external,AWS S3 Bucket;snmp,SNMP;jms,JMS;gae,Google App Engine");
	
	/**
	 * Static, so attempts are counted across all handler instances. verifyAccount checks it before
	 * contacting the target and records an attempt after each failed verification.
	 */
	private static AccountVerificationHostPortLimiter accountVerificationHostPortLimiter = new AccountVerificationHostPortLimiter(); 
	
	/** Map Account of specific concrete(Telnet etc...) type
	 * with its corresponding JsonProperty 'type'  */
	public Account getAccountByType(String type) throws Exception {
		Account result;
		
		try{
			// Builds the one-field JSON {"type": type} and lets Jackson deserialize it as Account,
			// so the concrete subclass returned depends on how Account maps its 'type' property.
			// All other fields keep their defaults.
			ObjectMapper mapper = new ObjectMapper();
			
			JSONObject json=new JSONObject();
			json.put("type",type);
			
			String jsonStr = json.toJSONString();
			
			result = mapper.readValue(jsonStr,Account.class);
		}catch(Exception e){
			// Any failure, including an unknown type, is rethrown as a plain Exception naming the
			// type. The original cause is not attached.
			throw new Exception("Invalid account type "+type);
		}
		
		return result;
	}
	
	/**
	 * Address filter that matches plugin accounts by plugin key and all other accounts by a
	 * case-insensitive type string. The constructor first tries to read filterType as a JSON
	 * plugin key. If that works, the key's related plugins are used, or the key alone when there
	 * are none. If the key comes back null, pluginKeys stays null and only the plain type
	 * comparison can match.
	 */
	static class MultiPluginAddressFilter implements AddressFilter{
		
		protected Collection<PluginKey> pluginKeys = null;
		protected String filterTypes = null;
		public MultiPluginAddressFilter(String filterType){
			this.filterTypes = filterType;
			if(StringUtil.isNotEmpty(filterType)){
				PluginKey filterKey = PluginKey.createKeyFromJsonString(filterType);
				if(filterKey != null){
					Set<PluginKey> relatedPluginKeys = PluginManager.getInstance().getRelatedPlugins(filterKey);
					if(relatedPluginKeys != null && !relatedPluginKeys.isEmpty()){
						this.pluginKeys = relatedPluginKeys;
					}else{
						this.pluginKeys = new HashSet<PluginKey>(Arrays.asList(filterKey));
					}
				}
			}
		}
		
		@Override
		public boolean isAccepted(zalmerio.eye.media.Account acc){
			// For external accounts the subtype (for example "s3") is compared, not the generic
			// account type.
			String type = acc.getType();
			if(acc instanceof ExternalAccount){
				type = ((ExternalAccount)acc).getExternalAccountType();
			}
			if(acc instanceof PluginAccount){
				PluginKey pluginKey = ((PluginAccount)acc).getPluginKey();
				// A plugin account that has a key is judged only by key membership, so with a
				// plain type filter (pluginKeys null) it is always rejected. A plugin account
				// whose key is null falls through to the type comparison.
				if(pluginKey != null){
					return pluginKeys != null && pluginKeys.contains(pluginKey);
				}
			}
			
			// Example: filterTypes "SSH" accepts an account whose type is "ssh", because the
			// comparison ignores case.
			return type != null && type.equalsIgnoreCase(filterTypes);
		}
	}
	/**
	 * Builds the filter list the address book applies. The list stays null when there is no
	 * filterType and listeners are not excluded. Each returned core account is converted, and
	 * detailed=false yields base Account pojos holding only id, name, description, type and state.
	 */
	public List<zalmerio.middleware.bl.manager.administration.accounts.pojo.Account> listAccounts(UserContext userContext, String filterType, boolean detailed, boolean excludeListeners) throws Exception
	{
		List<AddressFilter> filters = null;
		if(StringUtil.isNotEmpty(filterType)){
			filters = new ArrayList<AddressFilter>();
			filters.add(new MultiPluginAddressFilter(filterType));
		}
		// Listener accounts are removed by a second filter; getAccountsByAllFilters receives both
		// filters when both apply.
		if(excludeListeners){
			if(filters == null){
				filters = new ArrayList<AddressFilter>();
			}
			filters.add(new AddressFilter(){
				
				@Override
				public boolean isAccepted(zalmerio.eye.media.Account acc) {
					return !(acc instanceof ListenerAccount);
				}
			});
		}
			
		List<zalmerio.middleware.bl.manager.administration.accounts.pojo.Account> accounts = new ArrayList<>();
		
		List<zalmerio.eye.media.Account> xplgAccs = AddressBook.getInstance().getAccountsByAllFilters(filters,userContext);
		
		for(zalmerio.eye.media.Account xplgAcc: xplgAccs){
			// Conversion keeps the address book's order.
			accounts.add(convertModel(xplgAcc, detailed));
		}
		
		return accounts;
	}
	
	public zalmerio.middleware.bl.manager.administration.accounts.pojo.Account getAccount(UserContext userContext, String accountId, boolean detailed) throws Exception {
		// Returns null for an unknown id instead of throwing.
		zalmerio.eye.media.Account account = AddressBook.getInstance().getAccountById(accountId);
		
		if(account != null){
			return convertModel(account, detailed);
		}
		
		return null;
	}
	
	public zalmerio.middleware.bl.manager.administration.accounts.pojo.Account getAccountByName(String accountName, boolean detailed) {
		// Same lookup as getAccount but by account name. Also returns null when no account has
		// that name.
		zalmerio.eye.media.Account account = AddressBook.getInstance().getAccountByName(accountName);
				
		if(account != null){
			return convertModel(account, detailed);
		}
		
		return null;	
	}

	/**
	 * Dispatches on the core class with instanceof, top to bottom, so a class that matches an
	 * earlier branch never reaches a later one. Types with no branch fall through to the basic
	 * pojo below. So do external accounts whose subtype is not "s3", and every account when
	 * detailed is false.
	 */
	public zalmerio.middleware.bl.manager.administration.accounts.pojo.Account convertModel(zalmerio.eye.media.Account xplgAccount, boolean detailed) {
		
		zalmerio.middleware.bl.manager.administration.accounts.pojo.Account result = null;

		if(detailed){
		
			if(xplgAccount instanceof TelnetAccount){
				result = getSSHAccount((TelnetAccount)xplgAccount);
			}else if(xplgAccount instanceof HDFSAccount){
				result = getHadoopAccount((HDFSAccount)xplgAccount);
			}else if(xplgAccount instanceof AWSAccount){
				result = getAWSAccount((AWSAccount)xplgAccount);
			}else if(xplgAccount instanceof GAEAccount){
				result = getGoogleAccount((GAEAccount)xplgAccount);
			}else if(xplgAccount instanceof RemoteXplgAccount){
				result = getRemoteXplgAccount((RemoteXplgAccount)xplgAccount);
			}else if(xplgAccount instanceof AuthenticationAccount){
				result = getWindowsAccount((WinAuthenticationAccount)xplgAccount);
			}else if(xplgAccount instanceof SNMPAccount){
				result = getSNMPAccount((SNMPAccount)xplgAccount);
			}else if(xplgAccount instanceof JMSAccount){
				result = getJMSAccount((JMSAccount)xplgAccount);
			}else if(xplgAccount instanceof ExternalAccount){
				ExternalAccount extAccount = (ExternalAccount) xplgAccount;
				
				String extType = extAccount.getExternalAccountType();
				
				if(extType != null && extType.equals(EXT_S3_TYPE)){
					result = getS3Account(extAccount);
				}
			}
			else if(xplgAccount instanceof DBAccount){
				result = getDatabaseAccount((DBAccount)xplgAccount);
			}
			else if(xplgAccount instanceof PluginAccount){
				result = getPluginAccount((PluginAccount)xplgAccount);
			}
		}
		
		// Fallback: a plain Account pojo filled by updateBasicInfo, so every input yields a
		// non-null result.
		if(result == null){
			result = new zalmerio.middleware.bl.manager.administration.accounts.pojo.Account();
			updateBasicInfo(result, xplgAccount);
		}
		
		return result;
	}
	
	/**
	 * Reverse dispatch on the pojo class. Returns null for a base Account or any pojo subclass
	 * with no branch. The SSH and remote branches can return an ErrorAccount holding validation
	 * messages instead of a real account.
	 */
	protected zalmerio.eye.media.Account getCoreAccount(UserContext context,
			zalmerio.middleware.bl.manager.administration.accounts.pojo.Account account) throws Exception {
		
		zalmerio.eye.media.Account result = null;
		
		if(account instanceof SshAccount){
			result = getCoreSSHAccount((SshAccount)account);
		}else if(account instanceof HadoopAccount){
			result = getCoreHadoopAccount((HadoopAccount)account);
		}else if(account instanceof zalmerio.middleware.bl.manager.administration.accounts.pojo.AWSAccount){
			result = getCoreAWSAccount((zalmerio.middleware.bl.manager.administration.accounts.pojo.AWSAccount)account);
		}else if(account instanceof GoogleAccount){
			result = getCoreGoogleAccount((GoogleAccount)account);
		}else if(account instanceof zalmerio.middleware.bl.manager.administration.accounts.pojo.RemoteXplgAccount){
			result = getCoreRemoteXplgAccount((zalmerio.middleware.bl.manager.administration.accounts.pojo.RemoteXplgAccount)account);
		}else if(account instanceof WindowsAccount){
			result = getCoreAuthenticationAccount((WindowsAccount)account);
		}else if(account instanceof S3Account){
			result = getCoreExternalAccount((S3Account)account);
		}else if (account instanceof DatabaseAccount){
			result = getCoreDatabaseAccount((DatabaseAccount)account);
		}else if(account instanceof zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount){
			result = getCoreSNMPAccount((zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount)account);
		}else if(account instanceof zalmerio.middleware.bl.manager.administration.accounts.pojo.JMSAccount){
			result = getCoreJMSAccount((zalmerio.middleware.bl.manager.administration.accounts.pojo.JMSAccount)account);
		}
		else if(account instanceof zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount){
			result = getCorePluginAccount((zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount)account);
		}
		return result;
		
	} 
	
	/**
	 * Validation errors go to writeAndThrowError with the pojo's type. A null core result
	 * (unsupported pojo class) returns the input unchanged and stores nothing. Otherwise the
	 * address book's disable check runs, the account is added, and the stored core object is
	 * converted back so the caller sees normalized values such as defaulted units.
	 */
	public zalmerio.middleware.bl.manager.administration.accounts.pojo.Account saveAccount(UserContext context, zalmerio.middleware.bl.manager.administration.accounts.pojo.Account account, boolean detailed) throws Exception {
		
		zalmerio.eye.media.Account result = getCoreAccount(context,account);
		
		if(result instanceof ErrorAccount){
			((ErrorAccount)result).writeAndThrowError(account.getType());
		}
		
		if(result != null){
			AddressBook addressBook = AddressBook.getInstance();
			
			addressBook.validateDisableAccount(result);
			addressBook.addAccount(result,context);
		}else{
			//Handle missing
			return account;
		}
		
		return convertModel(result, detailed);
	}
	
	/**
	 * Records one failed attempt, then re-checks the limit. So the failure that reaches the limit
	 * is reported as "Too many attempts" instead of its own error.
	 */
	private void handleHostPortScanning(AccountVerificationLimitRequest accountVerificationRequest) throws MiddlewareException{
		accountVerificationHostPortLimiter.handleVerificationAttempts(accountVerificationRequest);
		checkHostPortScanningLimitReached(accountVerificationRequest);
	}
	
	/**
	 * Throws MiddlewareException while the limiter reports the limit for this request as reached.
	 */
	private void checkHostPortScanningLimitReached(AccountVerificationLimitRequest accountVerificationRequest) throws MiddlewareException{
		if (accountVerificationHostPortLimiter.isLimitReached(accountVerificationRequest)) {
			throw new MiddlewareException("Too many attempts. Come back later");
		}
	}
	/**
	 * Order: convert, reject validation errors, check the limiter before any connection, verify
	 * remote accounts through the remote API, then verify through the account's media. Each failed
	 * check records an attempt before throwing. If the pojo type has no core form, or no media
	 * exists for the account, the method returns true without contacting anything.
	 */
	public boolean verifyAccount(UserContext context, Account account, boolean isDebug) throws Exception {
		zalmerio.eye.media.Account coreAccount =getCoreAccount(context,account);
		
		if(coreAccount instanceof ErrorAccount){
			((ErrorAccount)coreAccount).writeAndThrowError(account.getType());
		}
		
		AccountVerificationLimitRequest accountVerificationRequest = new AccountVerificationLimitRequest();
		accountVerificationRequest.setContext(context);
		accountVerificationRequest.setCoreAccount(coreAccount);
		// Checked before connecting, so a context and account already over the limit is refused
		// without a network attempt.
		checkHostPortScanningLimitReached(accountVerificationRequest);
		
		if(coreAccount != null){
			
			if(coreAccount instanceof RemoteXplgAccount){
				boolean res;
				try {
					res = RemoteApiHelper.verifyRemote((RemoteXplgAccount)coreAccount,true);
				}catch(Exception exc) {
					// The attempt is recorded and the original exception rethrown, unless
					// recording it hits the limit, in which case the limiter's exception replaces
					// it.
					handleHostPortScanning(accountVerificationRequest);
					throw exc;
				}
				
				if(!res){
					handleHostPortScanning(accountVerificationRequest);
					throw new MiddlewareException("Could not verify Remote ZalmeRio account");
				}
			}
			
			// A remote account that passed the API check still goes through media verification if
			// a media exists for it.
			Media media = MediaManager.newInstance().getMediaByAccount(coreAccount);
			
			if(media != null){
				boolean verify = media.verify(coreAccount, isDebug);
				
				if(!verify){
					handleHostPortScanning(accountVerificationRequest);
					
					// The media's last error message is preferred; a generic message is used only
					// when the media kept none.
					if(media.getLastErrorMessage() != null){
						throw new Exception(media.getLastErrorMessage());
					}else{
						throw new Exception("Could not connect to account");
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * A null id returns false without touching the address book. Otherwise the result is true, and
	 * any error from the address book propagates to the caller.
	 */
	public boolean removeAccount(UserContext context, String accountId) throws Exception {
		if(accountId != null){
			AddressBook.getInstance().removeAccount(accountId,context);
			return true;
		}
		return false;
	}

	/**
	 * Copies the fields every account type shares. State gets the enum's name ("ENABLE" or
	 * "DISABLE"), while status gets the enum itself.
	 */
	protected void updateBasicInfo(zalmerio.middleware.bl.manager.administration.accounts.pojo.Account acc,
			zalmerio.eye.media.Account xplgAccount) {
		acc.setId(xplgAccount.getId());
		acc.setName(xplgAccount.getAccountName());
		acc.setDescription(xplgAccount.getDescription());
		acc.setType(xplgAccount.getType());
		acc.setState(convertStatus(xplgAccount.isEnabled()).name());
		acc.setStatus(convertStatus(xplgAccount.isEnabled()));	
	}
	
	/**
	 * Copies only id, name and description. Type comes from the core class chosen, and each
	 * getCoreX sets enabled only where it applies.
	 */
	protected void updateCoreBasicInfo(zalmerio.middleware.bl.manager.administration.accounts.pojo.Account acc,
			zalmerio.eye.media.Account xplgAccount) {
		
		xplgAccount.setId(acc.getId());
		xplgAccount.setAccountName(acc.getName());
		xplgAccount.setDescription(acc.getDescription());
	}

	protected zalmerio.middleware.bl.manager.administration.accounts.pojo.Account getPluginAccount(PluginAccount xplgAccount) {
		zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount result = 
				new zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount();
		
		updateBasicInfo(result, xplgAccount);		
		
		result.setPluginKey(xplgAccount.getPluginKey());
		result.setUserData(xplgAccount.getUserData());

		return result;
	}
	
	/**
	 * Builds a core plugin account with key, user data and plugin type from the pojo, merging
	 * stored secure values into the incoming data.
	 */
	protected zalmerio.eye.media.Account getCorePluginAccount(zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount xplgAccount) {
		PluginAccount result = new PluginAccount();

		updateCoreBasicInfo(xplgAccount, result);

		result.setPluginKey(xplgAccount.getPluginKey());

		// secure fields left empty by the client keep their stored values
		Collection<String> allSecureFields = PluginManager.getInstance().getAllSecureFields(xplgAccount.getPluginKey());
		JSONObject newUserData = xplgAccount.getUserData();
		PluginAccount originalAccount = (PluginAccount) AddressBook.getInstance().getAccountById(xplgAccount.getId());
		if(originalAccount!=null) {
			JSONObject originalAccountUserData = originalAccount.getUserData();
			for(Object key: originalAccountUserData.keySet()) {
				if(allSecureFields.contains(key) && StringUtils.isEmpty((String) newUserData.get(key))){
					Object originalValue = originalAccountUserData.get(key);
					if(originalValue != null) {
						newUserData.put(key, originalValue);
					}
				}
			}
		}


		result.setUserData(newUserData);
		result.setPluginType(xplgAccount.getPluginType());

		return result;
	}
	
	/**
	 * Fills the SSH pojo from a TelnetAccount and its policy. A null policy, or one marked
	 * default, is replaced by the global default policy and reported as "default"; otherwise it is
	 * "custom". Stored millisecond times become a number in the stored unit, with -1 meaning no
	 * limit.
	 */
	protected zalmerio.middleware.bl.manager.administration.accounts.pojo.Account getSSHAccount(TelnetAccount sshAccount) {
		SshAccount result = new SshAccount();
		
		updateBasicInfo(result, sshAccount);
		
		result.setNetaddress(sshAccount.getNetAddress());
		result.setPort(sshAccount.getPort());
		result.setUsername(sshAccount.getUserName());
		result.setConType(convertConTypeStrToBool(sshAccount.getTypeOfConnecion()));
		result.setPrivateKeyPath(sshAccount.getPrivateKeyPath());
		result.setEnabled(setEnabled(sshAccount.isEnabled()));
		
		TelnetAccountPolicy telnetAccountPolicy = (TelnetAccountPolicy)sshAccount.getAccountPolicy();
		
		result.setAccountPolicyType("custom");
		if (telnetAccountPolicy == null || telnetAccountPolicy.isDefault()){
			telnetAccountPolicy = TelShActivityManager.getInstance().getDefaultTelnetAccountPolicy();
			result.setAccountPolicyType("default");
		}
		
		long poolTimeoutIntervalValue = telnetAccountPolicy.getPoolTimeoutInterval();
		String poolTimeoutIntervalValueType = telnetAccountPolicy.getPoolTimeoutIntervalValueType();
		poolTimeoutIntervalValueType = convertTypeToTime(poolTimeoutIntervalValueType);
		// -1 is kept as -1 for the pool timeout. Example: 7200000 ms with unit "hours" gives 2.
		if(poolTimeoutIntervalValue != -1){
			poolTimeoutIntervalValue = convertMillisToNumber(poolTimeoutIntervalValue, poolTimeoutIntervalValueType);
		}
		DueFieldWrapper sshPoolTimeoutInterval = new DueFieldWrapper(poolTimeoutIntervalValue, poolTimeoutIntervalValueType);
		result.setSshPoolTimeoutInterval(sshPoolTimeoutInterval);

		Long sessionTimeoutInterval = telnetAccountPolicy.getSessionTimeoutInterval();
		String sessionTimeoutIntervalValueType = telnetAccountPolicy.getSessionTimeoutIntervalValueType();
		sessionTimeoutIntervalValueType = convertTypeToTime(sessionTimeoutIntervalValueType);
		// A session timeout of -1 becomes null, so the form shows a blank field, which means no
		// limit.
		if(sessionTimeoutInterval != -1){
			sessionTimeoutInterval = convertMillisToNumber(sessionTimeoutInterval, sessionTimeoutIntervalValueType);
		}else{
			sessionTimeoutInterval = null;
		}
		DueFieldWrapper sshSessionTimeoutInterval = new DueFieldWrapper(sessionTimeoutInterval, sessionTimeoutIntervalValueType);
		result.setSshSessionTimeoutInterval(sshSessionTimeoutInterval);
		
		result.setSshPooledSessions(setDefaultsForSshPooledSessions(telnetAccountPolicy.getPooledSessions()));
		
		String pooledSessionTimeoutIntervalValueType = telnetAccountPolicy.getPooledSessionTimeoutIntervalValueType();
		Long pooledSessionTimeoutInterval = telnetAccountPolicy.getPooledSessionTimeoutInterval();
		// The value is converted with the stored unit before convertTypeToTime normalizes it. So
		// -1, or a stored unit other than "min" or "hours", gives null. Example: 600000 ms with
		// "min" gives 10.
		pooledSessionTimeoutInterval = setDefaultsSshPooledSessionTimeoutIntervalValue(
				new DueFieldWrapper(pooledSessionTimeoutInterval, pooledSessionTimeoutIntervalValueType));
		pooledSessionTimeoutIntervalValueType = convertTypeToTime(pooledSessionTimeoutIntervalValueType);
		DueFieldWrapper sshPooledSessionTimeoutIntervalValueAndType = 
				new DueFieldWrapper(pooledSessionTimeoutInterval, pooledSessionTimeoutIntervalValueType);
		result.setSshPooledSessionTimeoutInterval(sshPooledSessionTimeoutIntervalValueAndType);
		
		// A stored 0 shows as 7 sessions per connection. For max connections and the agent port,
		// -1 shows as blank.
		result.setSshMaxSessionsPerConnection(setDefaultsForSshMaxSessionsPerConnection(telnetAccountPolicy.getMaxSessionsPerConnection()));
		
		result.setSshMaxConnections(setDefaultsForSshMaxConnections(telnetAccountPolicy.getMaxConnections()));
		
		result.setSshAgentForwardPort(setDefaultsForSshAgentForwardPort(telnetAccountPolicy.getAgentForwardPort()));
		
		// The agent timeout is split into the largest unit that divides it evenly (see
		// convertTimeToNumberAndTypeWithSeconds).
		result.setSshAgentForwardTimeout(convertTimeToNumberAndTypeWithSeconds(telnetAccountPolicy.getAgentForwardTimeout()));

		return result;
	}
	
	/**
	 * Validation runs first, and any message returns the ErrorAccount instead of a TelnetAccount.
	 * A null password means "unchanged", so the stored password for this id is reused.
	 */
	protected zalmerio.eye.media.Account getCoreSSHAccount(SshAccount account) throws MiddlewareException {
		
		ErrorAccount errorAccount = validateSshAccount(account);
		
		if(errorAccount.isError()){
			return errorAccount;
		}
		
		TelnetAccount result = new TelnetAccount();
		
		updateCoreBasicInfo(account, result);
		
		result.setNetAddress(account.getNetaddress());
		result.setPort(account.getPort());
		result.setUserName(account.getUsername());
		result.setPassword(account.getPassword()==null?getCorePassword(account.getId()):account.getPassword());
		result.setTypeOfConnecion(convertConTypeBoolToStr(account.isConType()));
		result.setPrivateKeyPath(account.getPrivateKeyPath());
		// The public-key flag is derived: true exactly when a non-empty private key path is given.
		result.setPublicKey(account.getPrivateKeyPath() != null && !account.getPrivateKeyPath().isEmpty());
		result.setEnabled(isEnabled(account.getEnabled()));
		
		// Only a "custom" policy is built from the form. Any other value stores a null policy,
		// which getSSHAccount reads back as the default policy.
		if (isAccountPolicyTypeCustom(account.getAccountPolicyType())) {
			
			TelnetAccountPolicy telnetAccountPolicy = new TelnetAccountPolicy();
			telnetAccountPolicy.setDefault(false);
			
			String sshPoolTimeoutIntervalType = account.getSshPoolTimeoutInterval().getDropdown();
			Long sshPoolTimeoutIntervalValue = account.getSshPoolTimeoutInterval().getField();
			sshPoolTimeoutIntervalType = convertTypeToTime(sshPoolTimeoutIntervalType);
			// Example: 5 with unit "min" is stored as 300000 ms. -1 (no limit) is stored as is,
			// and validation has already rejected a null value.
			if (sshPoolTimeoutIntervalValue != null && sshPoolTimeoutIntervalValue != -1) {
				sshPoolTimeoutIntervalValue = convertNumberToMillis(sshPoolTimeoutIntervalValue, sshPoolTimeoutIntervalType);
			}
			telnetAccountPolicy.setPoolTimeoutInterval(sshPoolTimeoutIntervalValue);
			telnetAccountPolicy.setPoolTimeoutIntervalValueType(sshPoolTimeoutIntervalType);

			Long sessionTimeoutInterval = account.getSshSessionTimeoutInterval().getField();
			String sessionTimeoutIntervalType = account.getSshSessionTimeoutInterval().getDropdown();
			sessionTimeoutIntervalType = convertTypeToTime(sessionTimeoutIntervalType);
			// A blank session timeout is stored as -1, meaning no limit.
			if (sessionTimeoutInterval != null) {
				if (sessionTimeoutInterval != -1) {
					sessionTimeoutInterval = convertNumberToMillis(sessionTimeoutInterval, sessionTimeoutIntervalType);
				}
			} else {
				sessionTimeoutInterval = (long) -1;
			}
			telnetAccountPolicy.setSessionTimeoutInterval(sessionTimeoutInterval);
			telnetAccountPolicy.setSessionTimeoutIntervalValueType(sessionTimeoutIntervalType);
			
			telnetAccountPolicy.setPooledSessions(getSshPooledSessionsValidValue(account.getSshPooledSessions()));
			
			// Validation allows only -1 or a positive count here. With pooling off (-1), the
			// pooled-session timeout is forced to -1 "min" and the form's value is ignored.
			if (telnetAccountPolicy.getPooledSessions()>0) {

				telnetAccountPolicy.setPooledSessionTimeoutInterval(
						getSshPooledSessionTimeoutIntervalValidValue(account.getSshPooledSessionTimeoutInterval()));
				String dropdown = account.getSshPooledSessionTimeoutInterval().getDropdown();
				dropdown = convertTypeToTime(dropdown);
				telnetAccountPolicy.setPooledSessionTimeoutIntervalValueType(dropdown);
			} else {
				telnetAccountPolicy.setPooledSessionTimeoutInterval(-1L);
				telnetAccountPolicy.setPooledSessionTimeoutIntervalValueType("min");
			}
			
			// Validation has already limited this to 2..7 for a custom policy; the null-to-0
			// mapping only applies when that check was not reached.
			telnetAccountPolicy.setMaxSessionsPerConnection(
					getSshMaxSessionsPerConnectionValidValue(account.getSshMaxSessionsPerConnection()));
			
			telnetAccountPolicy.setMaxConnections(getSshMaxConnectionsValidValue(account.getSshMaxConnections()));
			
			telnetAccountPolicy.setAgentForwardPort(getSshAgentForwardPortValidValue(account.getSshAgentForwardPort()));
			
			// A unit other than "min", "hours" or "sec" falls back to "min". Example: 30 "sec" is
			// stored as 30000 ms. Validation ensures the number is not null.
			telnetAccountPolicy.setAgentForwardTimeout(
					convertNumberToTimeWithSeconds(account.getSshAgentForwardTimeout().getField(),
							getDefaultValueWithSeconds(account.getSshAgentForwardTimeout().getDropdown())));
			
			result.setAccountPolicy(telnetAccountPolicy);
		} else {
			result.setAccountPolicy(null);
		}

		return result;
	}

	/**
	 * Exact, case-sensitive match; null or anything else means the default policy.
	 */
	public boolean isAccountPolicyTypeCustom(String accountPolicyType) {
		return "custom".equals(accountPolicyType);
	}

	/**
	 * Normalizes a unit to "min" or "hours". Any other value, including null and "sec", becomes
	 * "min".
	 */
	private String convertTypeToTime(String dropdown) {
		if (!"min".equals(dropdown) && !"hours".equals(dropdown)) {
			dropdown = "min";
		}
		return dropdown;
	}

	/**
	 * Only "SCP" maps to true; "SFTP", null and anything else map to false.
	 */
	public static boolean convertConTypeStrToBool(String conTypeStr) {
		boolean conTypeBool = false;
		if("SCP".equals(conTypeStr)){
			conTypeBool = true;
		}
		return conTypeBool;
	}
	
	/**
	 * Inverse of convertConTypeStrToBool: true gives "SCP", false gives "SFTP".
	 */
	public static String convertConTypeBoolToStr(boolean conTypeBool) {
		String conTypeStr = "SFTP";
		if(conTypeBool){
			conTypeStr = "SCP";
		}
		return conTypeStr;
	}
	
	/**
	 * Collects every problem into one ErrorAccount instead of stopping at the first. The name
	 * check always runs; the policy checks run only for a custom policy, since default-policy
	 * values are never stored.
	 */
	private ErrorAccount validateSshAccount(SshAccount account) {
		ErrorAccount errorAccount = validateGeneralAccount(account);
		
		if (isAccountPolicyTypeCustom(account.getAccountPolicyType())) {

			String sshPoolTimeoutIntervalType = account.getSshPoolTimeoutInterval().getDropdown();
			Long sshPoolTimeoutIntervalValue = account.getSshPoolTimeoutInterval().getField();
			Long initialSshPoolTimeoutIntervalValue = account.getSshPoolTimeoutInterval().getField();
			sshPoolTimeoutIntervalType = convertTypeToTime(sshPoolTimeoutIntervalType);
			if (sshPoolTimeoutIntervalValue != null) {
				// The check uses milliseconds but exempts the original -1. Examples: -5 "min"
				// becomes -300000 and is rejected; 0 stays 0 and is rejected.
				if (sshPoolTimeoutIntervalValue != -1) {
					sshPoolTimeoutIntervalValue = convertNumberToMillis(sshPoolTimeoutIntervalValue, sshPoolTimeoutIntervalType);
				}
				if (sshPoolTimeoutIntervalValue < 1 && initialSshPoolTimeoutIntervalValue != -1) {
					errorAccount.addErrorToErrorList("Wrong connection pool timeout interval entered. Value must be a positive number");
				}
			} else if (isAccountPolicyTypeCustom(account.getAccountPolicyType())) {
				errorAccount.addErrorToErrorList("Connection pool timeout interval is empty. Value must be a positive number");
			}
			
			Long sessionTimeoutInterval = account.getSshSessionTimeoutInterval().getField();
			String sessionTimeoutIntervalType = account.getSshSessionTimeoutInterval().getDropdown();
			sessionTimeoutIntervalType = convertTypeToTime(sessionTimeoutIntervalType);
			if (sessionTimeoutInterval != null) {
				if (sessionTimeoutInterval != -1) {
					sessionTimeoutInterval = convertNumberToMillis(sessionTimeoutInterval, sessionTimeoutIntervalType);
				}
				// -1 (no limit) passes. Any other value is compared in milliseconds against the
				// activity manager's minimum, which the message formats for display.
				if (sessionTimeoutInterval != -1 && sessionTimeoutInterval < TelShActivityManager.MINIMUM_SESSION_TIMEOUT_INTERVAL) {
					errorAccount.addErrorToErrorList("Wrong session timeout interval entered. Minimum value is "
							+ DateUtil.formatTime(TelShActivityManager.MINIMUM_SESSION_TIMEOUT_INTERVAL)
							+ ", leave blank for no limit");
				}
			}
	
			Integer sshMaxConnections = account.getSshMaxConnections();
			// Null or -1 means no limit; 0 or any other negative count is rejected.
			if (sshMaxConnections != null && sshMaxConnections != -1) {
				if (sshMaxConnections < 1) {
					errorAccount.addErrorToErrorList("Wrong number of connections allowed to remote machine entered."
							+ " Value must be a positive number, leave blank for no limit.");
				}
			}
	
			Integer sshMaxSessionsPerConnection = account.getSshMaxSessionsPerConnection();
			if(sshMaxSessionsPerConnection != null){
				// Inclusive range: 2 and 7 pass, 1 and 8 fail. Null is rejected too, because a
				// custom policy needs a value.
				if(sshMaxSessionsPerConnection < 2||sshMaxSessionsPerConnection > 7)
				errorAccount.addErrorToErrorList("Wrong number of sessions allowed per connection entered. Value must be a number between 2 and 7.");
			}else{
				if (isAccountPolicyTypeCustom(account.getAccountPolicyType())) {
					errorAccount.addErrorToErrorList("Number of sessions allowed per connection is empty and the account policy type is custom.");
				}
			}
			
			Integer sshPooledSessions = account.getSshPooledSessions();
			if (sshPooledSessions != null) {
				// Null or -1 disables pooling; 0 or any other negative count is rejected.
				if (sshPooledSessions != -1) {
					if (sshPooledSessions < 1) {
						errorAccount.addErrorToErrorList("Wrong number of pooled sessions allowed entered. "
								+ "Value must be a positive number, leave blank to disable session pooling");
					}
				}
			}
			
			Long sshPooledSessionTimeoutInterval = account.getSshPooledSessionTimeoutInterval().getField();
			if (sshPooledSessionTimeoutInterval != null) {
				// Only values below -1 are rejected; the number is checked as entered, not in
				// milliseconds.
				if (sshPooledSessionTimeoutInterval < -1) {
					errorAccount.addErrorToErrorList("Wrong pooled session timeout interval entered. Minimum value is 1 minute, leave blank for no limit");
				}
			}
	
			Integer sshAgentForwardPort = account.getSshAgentForwardPort();
			if (sshAgentForwardPort != null) {
				// Null disables forwarding (stored as -1); 0 or a negative port is rejected.
				if (sshAgentForwardPort < 1) {
					errorAccount.addErrorToErrorList("Wrong LogAway Agent forwarding port. Value must be a positive number, leave blank to disable port forwarding.");
				}
			}
			
			// The agent timeout number is required and must be at least 1.
			Long sshAgentForwardTimeoutField = account.getSshAgentForwardTimeout().getField();
			if (sshAgentForwardTimeoutField != null) {
				if (sshAgentForwardTimeoutField < 1){
					errorAccount.addErrorToErrorList("Wrong LogAway Agent timeout. Value must be a positive number");
				} 
			}else{
				errorAccount.addErrorToErrorList("Wrong LogAway Agent timeout is empty. Value must be a positive number");
			}
			// Only a null unit is rejected here; an unknown non-null unit later falls back to
			// "min" through getDefaultValueWithSeconds.
			if (account.getSshAgentForwardTimeout().getDropdown() == null) {
					errorAccount.addErrorToErrorList("Wrong logAway agent time type. Value must: seconds,minutes or hours.");
			}
		}
		
		return errorAccount;
	}

	/**
	 * Converts a number in hours, minutes or seconds to milliseconds; an unrecognized unit gives
	 * -1. Example: 2 "hours" gives 7200000. The value is unboxed, so it must be non-null.
	 */
	private long convertNumberToTimeWithSeconds(Long value, String type) {
		long result = -1;
		if ("hours".equals(type)) {
			result = value * 1000 * 60 * 60;
		} else if ("min".equals(type)) {	
			result = value * 1000 * 60;
		} else if ("sec".equals(type)) {	
			result = value * 1000 ;
		}
		return result;
	}
	
	/**
	 * Like convertTypeToTime but also keeps "sec"; anything else becomes "min".
	 */
	private String getDefaultValueWithSeconds(String type) {
		if (!"min".equals(type) && !"hours".equals(type)&& !"sec".equals(type)) {
			type = "min";
		}
		return type;
	}
	
	/**
	 * Picks the largest unit that divides the milliseconds evenly. Examples: 7200000 gives 2
	 * "hours"; 90000 gives 90 "sec", because 90000 % 60000 = 30000; 1500 gives 1 "sec", because
	 * seconds truncate. Zero or negative input gives a null number with unit "sec".
	 */
	public DueFieldWrapper convertTimeToNumberAndTypeWithSeconds(Long value) {
		DueFieldWrapper dueFieldWrapper = new DueFieldWrapper();

		Long numberResult = -1L;
		String typeResult = "sec";
		if (value > 0) {
			if (value % (1000 * 60 * 60) == 0) {
				typeResult = "hours";
				numberResult = value / (1000 * 60 * 60);
			} else if (value % (1000 * 60) == 0) {
				typeResult = "min";
				numberResult = value / (1000 * 60);
			}else {
				numberResult = value / 1000L;
			}
		}
		// -1 becomes null so the form shows an empty field.
		if (numberResult == -1) {
			numberResult = null;
		}
		dueFieldWrapper.setField(numberResult);
		dueFieldWrapper.setDropdown(typeResult);
		
		return dueFieldWrapper;
	}
	
	/**
	 * Null means forwarding is off, stored as -1.
	 */
	private Integer getSshAgentForwardPortValidValue(Integer sshAgentForwardPort) {
		Integer result = -1;
		if (sshAgentForwardPort != null) {
			result = sshAgentForwardPort;
		}
		return result;
	}

	/**
	 * Inverse of getSshAgentForwardPortValidValue: -1 becomes null.
	 */
	private Integer setDefaultsForSshAgentForwardPort(int agentForwardPort) {
		if (agentForwardPort == -1) {
			return null;
		}
		return agentForwardPort;
	}
	
	/**
	 * Null, -1 and any value below 1 are all stored as -1 (no limit). Example: 0 becomes -1 and 5
	 * stays 5.
	 */
	private Integer getSshMaxConnectionsValidValue(Integer sshMaxConnections) {
		Integer result = -1;
		if (sshMaxConnections != null) {
			if (sshMaxConnections != -1 && sshMaxConnections < 1) {
				result = -1;
			} else {
				result = sshMaxConnections;
			}
		}
		return result;
	}
	
	/**
	 * Inverse for display: -1 becomes null (blank).
	 */
	private Integer setDefaultsForSshMaxConnections(int sshMaxConnections) {
		if (sshMaxConnections == -1) {
			return null;
		}
		return sshMaxConnections;
	}
	
	/**
	 * Null is stored as 0, which setDefaultsForSshMaxSessionsPerConnection later shows as 7.
	 */
	public Integer getSshMaxSessionsPerConnectionValidValue(Integer sshMaxSessionsPerConnection) {
		Integer result = 0;
		if(sshMaxSessionsPerConnection != null){
			result = sshMaxSessionsPerConnection;
		}
		return result;
	}
	
	/**
	 * 0 is shown as 7; any other stored value is shown unchanged.
	 */
	private Integer setDefaultsForSshMaxSessionsPerConnection(int sshMaxSessionsPerConnection) {
		if (sshMaxSessionsPerConnection == 0) {
			return 7;
		}
		return sshMaxSessionsPerConnection;
	}
	
	/**
	 * Null means pooling is disabled and is stored as -1.
	 */
	public int getSshPooledSessionsValidValue(Integer sshPooledSessions) {
		if (sshPooledSessions == null) {
			return -1;
		}
		return sshPooledSessions;
	}
	
	/**
	 * -1 is shown as null so the form leaves pooling blank.
	 */
	public Integer setDefaultsForSshPooledSessions(int sshPooledSessions) {
		if (sshPooledSessions == -1) {
			return null;
		} 
		
		return sshPooledSessions;
	}
	
	/**
	 * Null becomes -1 and -1 is kept. Other values are converted with the dropdown unit as given,
	 * so a unit other than "min" or "hours" gives -1. Example: 15 "min" gives 900000.
	 */
	private long getSshPooledSessionTimeoutIntervalValidValue(DueFieldWrapper valueAndType) {
		long result = 0;
		Long value = valueAndType.getField();
		
		if (value != null) {
			result = value;
			if (result != -1) {
				result = convertNumberToMillis(result, valueAndType.getDropdown());
			}
		} else {
			result = -1;
		}
		
		return result;
	}
	
	/**
	 * Turns stored milliseconds into a number in the stored unit. -1 or an unknown unit gives
	 * null. The field is unboxed, so it must be non-null.
	 */
	public Long setDefaultsSshPooledSessionTimeoutIntervalValue(DueFieldWrapper valueAndType) {
		Long result = null;
		
		Long value = valueAndType.getField();
		String type = valueAndType.getDropdown();
		
		if (value != -1) {
			result = convertMillisToNumber(value, type);
		}
		return result;
	}
	
	/**
	 * Integer division truncates. Example: 90000 ms in "min" gives 1. Any unit other than "min" or
	 * "hours" gives null.
	 */
	private Long convertMillisToNumber(Long value, String type) {
		Long result = null;
		if ("min".equals(type)) {
			result = value/1000/60;
		} else if ("hours".equals(type)){
			result = value/1000/60/60;
		}
		return result;
	}
	
	/**
	 * Multiplication is in long, so large minute or hour counts do not wrap at int range. A unit
	 * other than "min" or "hours" gives -1.
	 */
	private long convertNumberToMillis(long value, String sshPooledSessionTimeoutIntervalType) {
		long result = -1;
		if ("min".equals(sshPooledSessionTimeoutIntervalType)) {
			result = value * 1000 * 60;
		} else if ("hours".equals(sshPooledSessionTimeoutIntervalType)) {	
			result = value * 1000 * 60 * 60;
		}
		return result;
	}
	
	/**
	 * The host's Properties parameters are flattened to one string. With null parameters the field
	 * is left unset.
	 */
	protected zalmerio.middleware.bl.manager.administration.accounts.pojo.Account getHadoopAccount(HDFSAccount hdfsAccount) {
		
		HadoopAccount result = new HadoopAccount();

		updateBasicInfo(result, hdfsAccount);
		
		result.setHostaddress(hdfsAccount.getHost());
		result.setPort(hdfsAccount.getPort());
		if(hdfsAccount.getParameters() != null){
			result.setAdditionalparams(ZalmerioUtil.getStringFromProperties(hdfsAccount.getParameters()));
		}
		
		return result;
	}

	/**
	 * Reverse of getHadoopAccount: the additional-parameters string is parsed back into
	 * Properties.
	 */
	protected zalmerio.eye.media.Account getCoreHadoopAccount(HadoopAccount account) {
		
		HDFSAccount result = new HDFSAccount();
		
		updateCoreBasicInfo(account, result);
		
		result.setPort(account.getPort());
		result.setNetAddress(account.getHostaddress());
		result.setParameters(ZalmerioUtil.getPropertiesFromString(account.getAdditionalparams()));

		return result;
	}
	
	/**
	 * Only the access key id reaches the pojo; the secret key is not copied out.
	 */
	protected zalmerio.middleware.bl.manager.administration.accounts.pojo.Account getAWSAccount(AWSAccount account) {
		
		zalmerio.middleware.bl.manager.administration.accounts.pojo.AWSAccount result = 
				new zalmerio.middleware.bl.manager.administration.accounts.pojo.AWSAccount();
		
		updateBasicInfo(result, account);
		
		result.setAccessKey(account.getAccessKeyId());

		return result;
	}

	/**
	 * Both keys are copied from the pojo as given.
	 */
	protected zalmerio.eye.media.Account getCoreAWSAccount(zalmerio.middleware.bl.manager.administration.accounts.pojo.AWSAccount account) {
		
		AWSAccount result = new AWSAccount();
		
		updateCoreBasicInfo(account, result);
		
		result.setAccessKeyId(account.getAccessKey());
		result.setSecretAccessKey(account.getSecretKey());

		return result;
	}
	
	/**
	 * Only the email reaches the pojo; the password stays in the core account.
	 */
	protected zalmerio.middleware.bl.manager.administration.accounts.pojo.Account getGoogleAccount(GAEAccount account) {
		
		GoogleAccount result = new GoogleAccount();
		
		updateBasicInfo(result, account);

		result.setEmail(account.getEmail());
	
		return result;
	}
	
	/**
	 * Email and password are copied from the pojo as given.
	 */
	protected zalmerio.eye.media.Account getCoreGoogleAccount(GoogleAccount account) {
		
		GAEAccount result = new GAEAccount();
		
		updateCoreBasicInfo(account, result);
		
		result.setEmail(account.getEmail());
		result.setPassword(account.getPassword());
		
		return result;
	}
	
	/**
	 * The stored HTTP port string is parsed to an int, which throws NumberFormatException for a
	 * non-numeric string. The parent module id gets a "Module-" prefix, and the module type is
	 * "CUSTOM" exactly when a parent id is set, else "DEFAULT". An empty policy id shows as
	 * "defaultLogCollectionPolicy", and compression shows as the string "true" or "false".
	 */
	protected zalmerio.middleware.bl.manager.administration.accounts.pojo.Account getRemoteXplgAccount(RemoteXplgAccount account) {
		
		zalmerio.middleware.bl.manager.administration.accounts.pojo.RemoteXplgAccount result = 
				new zalmerio.middleware.bl.manager.administration.accounts.pojo.RemoteXplgAccount();
		
		updateBasicInfo(result, account);
		
		result.setHostAddress(account.getHostName());
		result.setConType(account.getConType()); 
		result.setPort(Integer.parseInt(account.getHttpPort()));
		result.setContext(account.getContext());
		result.setUsername(account.getUserName());
		result.setCollectLogs(account.getRemoteType());
		result.setEnabled(setEnabled(account.isEnabled()));
		
		boolean isSynchronizeConfiguration = account.isSynchronizeConfiguration();
		result.setSynchronizeConfiguration(isSynchronizeConfiguration);
		String parentModuleId = account.getParentModuleId();
		result.setParentModuleId(convertCoreParentModuleIdToMiddleware(parentModuleId));
		
		String parentModuleType = "DEFAULT";
		
		if(StringUtil.isNotEmpty(parentModuleId)){
			parentModuleType = "CUSTOM";		
		}
		
		result.setParentModuleType(parentModuleType);
		
		String logCollectionPolicyId = account.getLogCollectionPolicyId();
		result.setLogCollectionPolicyId(StringUtil.isEmpty(logCollectionPolicyId) ? "defaultLogCollectionPolicy" : logCollectionPolicyId);
		
		result.setShouldCompress(String.valueOf(account.isCompressTraffic()));
		result.setTimeZone(account.getTimeZoneId());
		result.setQuery(account.getQuery());
		
		return result;
	}
	
	/**
	 * Validates, then builds a RemoteXplgAccount. A null password reuses the stored one, and the
	 * parent module id is mapped back to the core id through FoldersAndLogsHelper.
	 */
	protected zalmerio.eye.media.Account getCoreRemoteXplgAccount(zalmerio.middleware.bl.manager.administration.accounts.pojo.RemoteXplgAccount account) {
		
		ErrorAccount errorAccount = validateRemoteAccount(account);
		if(errorAccount.isError()){
			return errorAccount;
		}
		
		RemoteXplgAccount result = new RemoteXplgAccount();
		
		updateCoreBasicInfo(account, result);
		
		result.setHostName(account.getHostAddress());

		String conType = account.getConType(); 
		// Case-sensitive: "HTTPS" is kept, but "https" or an empty value becomes "HTTP".
		result.setConType("HTTP".equals(conType) || "HTTPS".equals(conType) ? conType : "HTTP");
		
		result.setHttpPort(account.getPort().toString());
		result.setContext(account.getContext());

		result.setUserName(account.getUsername());
		String password = account.getPassword();
		result.setPwd(password == null ? getCorePassword(account.getId()) : password);
		// Only the exact string "Agent" turns log collection on.
		result.setCollectLogs("Agent".equals(account.getCollectLogs()));
		result.setEnabled(isEnabled(account.getEnabled()));
		// Compression defaults to on when unset. Only a case-insensitive "false" turns it off.
		result.setCompressTraffic(account.getShouldCompress() == null? true : !account.getShouldCompress().equalsIgnoreCase("false"));
		boolean isSynchronizeConfiguration = account.isSynchronizeConfiguration();
		result.setSynchronizeConfiguration(isSynchronizeConfiguration);
		result.setParentModuleId(convertMiddlewareParentModuleIdToCore(account.getParentModuleId()));
		
		String logCollectionPolicyId = account.getLogCollectionPolicyId();
		// "none" is stored as "defaultLogCollectionPolicy"; other ids, including null, pass
		// through unchanged.
		result.setLogCollectionPolicyId("none".equals(logCollectionPolicyId) ? "defaultLogCollectionPolicy" : logCollectionPolicyId);
		result.setTimeZoneId(account.getTimeZone());
		result.setQuery(account.getQuery());
		return result;
	}
	
	/**
	 * Starts the error list shared by the type-specific validators; a missing or empty name adds a
	 * message. Callers test isError on the returned object.
	 */
	private ErrorAccount validateGeneralAccount(Account account) {
		
		ErrorAccount errorAccount = new ErrorAccount();
		
		if(StringUtil.isEmpty(account.getName())){
			errorAccount.addErrorToErrorList("Name was not supplied");
		}
	
		return errorAccount;
	}
	
	/**
	 * Checks host, URL context, port and, for a custom parent module, the parent id, adding one
	 * message per problem.
	 */
	private ErrorAccount validateRemoteAccount(zalmerio.middleware.bl.manager.administration.accounts.pojo.RemoteXplgAccount account) {

		ErrorAccount errorAccount = validateGeneralAccount(account);
		
		if(StringUtil.isEmpty(account.getHostAddress())){
			errorAccount.addErrorToErrorList("Host address was not supplied");
		}
		
		if(StringUtil.isEmpty(account.getContext())){
			errorAccount.addErrorToErrorList("URL Context was not supplied");
		}
		
		if(account.getPort() <= 0){
			errorAccount.addErrorToErrorList("Port must be a valid number");
		}
		
		// A parent id is required only when the module type is exactly "CUSTOM"; a whitespace-only
		// id counts as missing.
		if("CUSTOM".equals(account.getParentModuleType())){
			String parentModuleId = account.getParentModuleId();
			if(parentModuleId == null || parentModuleId.trim().equals("")){
				errorAccount.addErrorToErrorList("No parent module was selected");
			}
		}
		
		return errorAccount;
	}
	
	/**
	 * Null or empty ids pass through unchanged; others are mapped by
	 * FoldersAndLogsHelper.getCoreId.
	 */
	private String convertMiddlewareParentModuleIdToCore(String parentModuleId) {
		return StringUtil.isEmpty(parentModuleId)? parentModuleId : FoldersAndLogsHelper.getCoreId(parentModuleId);
	}
	
	/**
	 * Inverse display form. Example: core id "abc" becomes "Module-abc"; null or empty stays as
	 * is.
	 */
	private String convertCoreParentModuleIdToMiddleware(String parentModuleId) {
		return StringUtil.isEmpty(parentModuleId)? parentModuleId : "Module-" + parentModuleId;
	}

	/**
	 * Uses the driver-specific builder instead of reading fields directly. The builder loads the
	 * core account, and its connection string is then parsed into host, port, database name and
	 * extra info. The type is fixed to "db", and the id comes from the builder.
	 */
	protected zalmerio.middleware.bl.manager.administration.accounts.pojo.Account getDatabaseAccount(DBAccount account) {

		DatabaseAccount result = new DatabaseAccount();

		XpoDriverInfo driverInfo = XpoDriversManager.getInstance().getDriverById(account.getDriverType());
		DBAccountBuilder builder = DBAccountBuilderFactory.createDBAccountBuilder(driverInfo);
		builder.updateFromAccount(account);

		result.setName(builder.getXpoName());
		result.setDescription(builder.getXpoDesc());
		result.setType("db");
		// Read before updateDataFromConnStr, which refills host, port, name and extra info from
		// this string.
		String connString = builder.getConnectionString();
		
		result.setDriverName(builder.getDbDriverName());
		result.setUsername(builder.getUserName());
		result.setPassword(builder.getPassword());

		builder.updateDataFromConnStr(connString);
		result.setMachineAddress(builder.getHost());
		// The port is parsed only when non-empty, so a connection string without a port leaves it
		// unset.
		if(StringUtil.isNotEmpty(builder.getPort()))
			result.setPort(Integer.parseInt(builder.getPort()));
		result.setDatabaseName(builder.getDbName());
		result.setConnectionString(builder.getExtraInfo() == null ? "" : builder.getExtraInfo());
		result.setDbType(account.getDriverType());
		result.setId(builder.getId());
		// For the "other" driver the raw connection string replaces the extra info, and the
		// free-form database type is carried across.
		if("other".equals(account.getDriverType())){
			result.setConnectionString(builder.getConnectionString());
			result.setDatabaseType(builder.getDatabaseType());
		}
		
		boolean enabled = builder.isEnabled();
		
		result.setStatus(convertStatus(enabled));
		result.setEnabled(setEnabled(enabled));
		
		return result;
	}

	/**
	 * Mirrors getDatabaseAccount: the builder is filled from the pojo, updateDbAccount assembles
	 * the core account, and only then does getDbAccount return it. A null password reuses the
	 * stored one, and a null port is left unset.
	 */
	protected zalmerio.eye.media.Account getCoreDatabaseAccount(DatabaseAccount account) {
		
		XpoDriverInfo driverInfo = XpoDriversManager.getInstance().getDriverById(account.getDbType());
		DBAccountBuilder builder = DBAccountBuilderFactory.createDBAccountBuilder(driverInfo);

		builder.setId(account.getId());
		builder.setXpoName(account.getName());
		builder.setXpoDesc(account.getDescription());
		builder.setDbDriverName(account.getDriverName());
		builder.setExtraInfo(account.getConnectionString());
		builder.setHost(account.getMachineAddress());
		if(account.getPort() != null)
			builder.setPort(String.valueOf(account.getPort()));
		builder.setDbName(account.getDatabaseName());
		builder.setUserName(account.getUsername());
		builder.setPassword(account.getPassword()==null?getCorePassword(account.getId()):account.getPassword());
		builder.setDbDriverType(account.getDbType());
		// For the "other" driver the form's connection string is used directly, alongside the
		// database type.
		if("other".equals(account.getDbType())){	
			builder.setConnectionString(account.getConnectionString());
			builder.setDatabaseType(account.getDatabaseType());
		}
		
		builder.setEnabled(isEnabled(account.getEnabled()));
		
		builder.updateDbAccount();

		return builder.getDbAccount();
	}
	
	protected WindowsAccount getWindowsAccount(WinAuthenticationAccount account) {
		
		WindowsAccount result = new WindowsAccount();

		updateBasicInfo(result, account);
		
		String user = account.getUser();
		String domain = "";
		
		int index = user.lastIndexOf("@");
		if(index != -1){
			domain = user.substring(index+1);
			user = user.substring(0, index);
		}

		result.setDomain(domain);
		result.setUsername(user);
		
		return result;
	}
	
	protected zalmerio.eye.media.Account getCoreAuthenticationAccount(WindowsAccount account) {
		
		AuthenticationAccount result = new WinAuthenticationAccount();
		
		updateCoreBasicInfo(account, result);
		
		String user = account.getUsername();
		
		if(StringUtil.isNotEmpty(account.getDomain())){
			user += "@" + account.getDomain();
		}
		
		result.setUser(user);
		result.setPassword(account.getPassword()==null?getCorePassword(account.getId()):account.getPassword());
		
		return (WinAuthenticationAccount) result;
	}
	
	/**
	 * The type is forced to "s3". Access key and endpoint are read from the external account's
	 * JSON configuration; the secret key is not copied to the pojo.
	 */
	protected S3Account getS3Account(ExternalAccount account) {
		
		S3Account result = new S3Account();

		updateBasicInfo(result, account);
		
		result.setType(EXT_S3_TYPE);
		
		JSONObject jsonObj = account.getConfiguration();
		
		result.setAccessKey((String) jsonObj.get("accessKey"));
		result.setEndpoint((String) jsonObj.get("endpoint"));

		return result;
	}
	
	/**
	 * The stored port string is parsed to an int. The stored version number is mapped through
	 * getSNMPVersion, which gives null for an unknown number.
	 */
	protected zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount getSNMPAccount(SNMPAccount account) {
		
		zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount result = new zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount();
		
		updateBasicInfo(result, account);
		
		result.setHost(account.getHost());
		result.setPort(Integer.parseInt(account.getPort()));
		
		result.setVersion(getSNMPVersion(account.getVersion()));
		
		result.setUseProxy(account.isUseProxy());
		result.setSendToAgent(account.isSendAgentAddress());

		return result;
	}
	
	/**
	 * The version is stored as the enum's ordinal plus one, the inverse of the decrement in
	 * getSNMPVersion.
	 */
	protected zalmerio.eye.media.Account getCoreSNMPAccount(zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount account) {
		
		SNMPAccount result = new SNMPAccount();
		
		updateCoreBasicInfo(account, result);

		result.setHost(account.getHost());
		result.setPort(String.valueOf(account.getPort()));
		result.setVersion(account.getVersion().ordinal() + 1);
		
		result.setUseProxy(account.isUseProxy());
		result.setSendAgentAddress(account.isSendToAgent());

		return result;
	}

	/**
	 * The password is not copied to the pojo.
	 */
	protected zalmerio.middleware.bl.manager.administration.accounts.pojo.JMSAccount getJMSAccount(JMSAccount account) {
		
		zalmerio.middleware.bl.manager.administration.accounts.pojo.JMSAccount result = new zalmerio.middleware.bl.manager.administration.accounts.pojo.JMSAccount();
		
		updateBasicInfo(result, account);
		
		result.setJndiContext(account.getJndiContextFactory());
		result.setJndiProvUrl(account.getJndiProviderUrl());
		result.setUsername(account.getUserName());
		result.setJmsTopicFactor(account.getTopicConectionFactoryKey());
		result.setJmsQFactory(account.getQueueConectionFactoryKey());

		return result;
	}
	
	/**
	 * The username fills both the JMS and the general username. The JMS password is set as given,
	 * while the general password reuses the stored one when null.
	 */
	protected zalmerio.eye.media.Account getCoreJMSAccount(zalmerio.middleware.bl.manager.administration.accounts.pojo.JMSAccount account) {
		
		JMSAccount result = new JMSAccount();
		
		updateCoreBasicInfo(account, result);
		
		result.setJndiContextFactory(account.getJndiContext());
		result.setJndiProviderUrl(account.getJndiProvUrl());
		result.setJmsUserName(account.getUsername());
		result.setUserName(account.getUsername());
		result.setJmsPassword(account.getPassword());
		result.setPassword(account.getPassword()==null?getCorePassword(account.getId()):account.getPassword());
		result.setTopicConectionFactoryKey(account.getJmsTopicFactor());
		result.setQueueConectionFactoryKey(account.getJmsQFactory());
		
		return result;
	}
	
	/**
	 * The S3 account is created through ExternalMediasManager by subtype. A null result throws
	 * MiddlewareMissingResourceException. The credentials and endpoint are stored as a three-key
	 * JSON configuration.
	 */
	protected zalmerio.eye.media.Account getCoreExternalAccount(S3Account account) throws MiddlewareException {
		
		ExternalMediasManager externalMediasMgr = ExternalMediasManager.getInstance();
		
		ExternalAccount result = externalMediasMgr.createExternalAccountByType(EXT_S3_TYPE);
		
		if(result == null){
			throw new MiddlewareMissingResourceException("Unable to create S3 account");
		}
		
		updateCoreBasicInfo(account, result);
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("accessKey", account.getAccessKey());
		jsonObject.put("secretKey", account.getSecretKey());
		jsonObject.put("endpoint", account.getEndpoint());
		
		result.setConfiguration(jsonObject);
		
		return result;
	}
	
	/**
	 * Only the exact string "enabled" is true; null, "Enabled" and "disabled" are all false.
	 */
	private boolean isEnabled(String enabled){
		return enabled != null && enabled.equals("enabled");
	}
	
	private AccountStatus convertStatus(boolean enabled){
		return enabled ? AccountStatus.ENABLE : AccountStatus.DISABLE;
	}
	
	/**
	 * Inverse of isEnabled for display.
	 */
	private String setEnabled(boolean enabled){
		return enabled ? "enabled" : "disabled";
	}

	/**
	 * Returns the first driver whose type equals the argument, or null. The loop tests the element
	 * just read only after moving on, so when nothing matches driverInfo ends on the last element,
	 * and the check after the loop clears it. An empty list returns null.
	 */
	public XpoDriverInfo getDriverInfo(String type){
		XpoDriversManager driverMgr = XpoDriversManager.getInstance();

		List list = driverMgr.getAllDriversList();
		
		XpoDriverInfo driverInfo=null;
		
		int i = 0;
		for(boolean found = false; !found  && i<list.size(); found = driverInfo != null && driverInfo.getType().equals(type),i++) {
			driverInfo = (XpoDriverInfo) list.get(i);
		}
		if(driverInfo != null && !driverInfo.getType().equals(type)){
			driverInfo = null;
		}

		return driverInfo;
	}
	public static String getSNMPVersion(int version){
		
		String result = null;
		
		// The stored version is 1-based and the enum ordinal 0-based. Values matching neither
		// VERSION_1 nor VERSION_2 give null.
		version--;
		if (version == SNMPVersion.VERSION_1.ordinal()) {
			result = SNMPVersion.VERSION_1.toString();			
		} else if (version == SNMPVersion.VERSION_2.ordinal()) {
			result = SNMPVersion.VERSION_2.toString();			
		}
		
		return result;
	}
	
	/**
	 * Supplies the stored password when a form leaves it null. Returns "" when no account has this
	 * id, for example a new account.
	 */
	private String getCorePassword(String accountId) {
		AddressBook adrsBook = AddressBook.getInstance();
		zalmerio.eye.media.Account xplgAccount = adrsBook.getAccountById(accountId);
		if(xplgAccount!=null) {
			return xplgAccount.getPassword();
		}
		return "";
	}

	public UserContext getUserContext() {
		return userContext;
	}
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	
	/**
	 * For a plugin account the source type is its plugin key as JSON; for any other account it is
	 * the type string. A null or unknown id gives null.
	 */
	public String getSourceTypeFromAccountID(String accountId) throws Exception {
		
    	AccountsHandler handler = new AccountsHandler();
    	Account account = null;
    	String sourceType = null;
    	
    	if(accountId != null){
			account = handler.getAccount(getUserContext(),accountId,true);
			
			if(account instanceof zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount){
				sourceType = ((zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount) account).getPluginKey().toJsonString();
			}else if(account != null){
				sourceType = account.getType();
			}
    	} 
    	
    	return sourceType;
	}
	
	/**
	 * Maps the configured account types and the data source, data forwarder
	 * and sender plugins to their display names.
	 * 
	 * @return id to name account map
	 */
	public HashMap<String, String> getAccountIdToName() {
		// Configured types go in first, then data sources, data forwarders and senders. A later
		// put overwrites an earlier one with the same id, so the last group wins.
		HashMap<String, String> accountsIdToName = new HashMap<String, String>();	
	
		// Example: "ssh,SSH;db,Database" maps ssh to SSH and db to Database. Entries such as "bad"
		// or "a,b,c" are skipped, so a display name cannot contain a comma.
		String[] accountTypesArr = accountTypesStr.trim().split(";");
		for (int i = 0; i < accountTypesArr.length; i++) {		
			String[] accountTypeAndName = accountTypesArr[i].trim().split(",");
			if(accountTypeAndName.length != 2){ //bad format
				continue;
			}
			accountsIdToName.put(accountTypeAndName[0], accountTypeAndName[1]);
		}
		
		List<PluginSubpartMetadata> plugins = PluginManager.getInstance().getAllDataSourcesMetadatas();
		for (PluginSubpartMetadata plugin : plugins) {
			accountsIdToName.put(plugin.getId(), plugin.getDisplayName());
		}
					
		plugins = PluginManager.getInstance().getAllDataForwardersMetadatas();
										
		for(PluginSubpartMetadata plugin: plugins){
			accountsIdToName.put(plugin.getId(), plugin.getDisplayName());
		}	
		
		plugins = PluginManager.getInstance().getAllSendersMetadatas();
										
		for(PluginSubpartMetadata plugin: plugins){
			accountsIdToName.put(plugin.getId(), plugin.getDisplayName());
		}
	
		return accountsIdToName;	
	}
	
	/**
	 * Maps the configured general account types to their display names,
	 * keeping the configured order.
	 * 
	 * @return type to name account map
	 */
	public LinkedHashMap<String, String> getGeneralAccountIdToName() {
		// LinkedHashMap keeps the configured order for display. A repeated type keeps its first
		// position but takes the last name.
		LinkedHashMap<String, String> accountsIdToName = new LinkedHashMap<String, String>();
		String[] accountTypesArr = accountTypesStr.trim().split(";");
		for (int i = 0; i < accountTypesArr.length; i++) {		
			String[] accountTypeAndName = accountTypesArr[i].trim().split(",");
			if(accountTypeAndName.length != 2){ //bad format
				continue;
			}
			accountsIdToName.put(accountTypeAndName[0], accountTypeAndName[1]);
		}
		
		return accountsIdToName;
	}
	
	/**
	 * Clones one template action per configured type. The template file must hold exactly one
	 * action, otherwise the list is empty. Any exception is logged and the actions built so far
	 * are returned.
	 */
	public List<Action> getGeneralAccountsActions(){
		List<Action> result = new ArrayList<>();
		
		try{
			LinkedHashMap<String, String> generalAccountsIdToName = getGeneralAccountIdToName();
			
			Action[] actionFromFile = ActionHelper.loadActionGroupFromSingleFile("administration/accounts/configuration/accountActionTemplate.json");
			
			if(actionFromFile.length == 1){
				
				for(Map.Entry<String, String> idToName : generalAccountsIdToName.entrySet()){
					
					// external is never listed, winAuthentication only on Windows
					if( !"external".equals(idToName.getKey()) && (ZalmerioSystemInfo.isWindows() || !"winAuthentication".equals(idToName.getKey()))) {
						// Each entry gets its own clone, so setting the name and source type never
						// changes the template or another action.
						Action action = (Action) actionFromFile[0].clone();
						
						action.setDisplayName(idToName.getValue());
						action.setSourceType(idToName.getKey());
						result.add(action);
					}
				}
			}
		}catch(Exception e){
			log.error("Unable to load general account actions",e);
		}
		
		return result;
	}
	/**
	 * Every data-source plugin gets an action, while data forwarders are filtered below. The
	 * source type is the plugin key as JSON, so it matches what getSourceTypeFromAccountID returns
	 * for plugin accounts. Exceptions are logged and the actions built so far are returned.
	 */
	public List<Action> getPluginAccountsActions(){
		List<Action> result = new ArrayList<>();
		
		try{
			List<PluginSubpartMetadata> dataSourcePlugins = PluginManager.getInstance().getAllDataSourcesMetadatas();
			
			Action[] actionFromFile = ActionHelper.loadActionGroupFromSingleFile("administration/accounts/configuration/accountActionTemplate.json");
			
			if(actionFromFile.length == 1){
				
				for(PluginSubpartMetadata plugin : dataSourcePlugins){
					Action actionFromPlugin = (Action) actionFromFile[0].clone(); 
					
					actionFromPlugin.setDisplayName(plugin.getDisplayName());
					actionFromPlugin.setSourceType(plugin.getPluginKey().toJsonString());

					result.add(actionFromPlugin);
				}
				
				List<PluginSubpartMetadata> accountPlugins = PluginManager.getInstance().getAllDataForwardersMetadatas();
				
				for(PluginSubpartMetadata plugin : accountPlugins){
					
					// data forwarders with a forms map are listed only if they define an account form
					if(plugin.getFormsMap() == null || StringUtil.isNotEmpty((String) plugin.getFormsMap().get(ZalmeRioModuleType.ACCOUNT))){
						Action actionFromPlugin = (Action) actionFromFile[0].clone(); 

						actionFromPlugin.setDisplayName(plugin.getDisplayName());
						actionFromPlugin.setSourceType(plugin.getPluginKey().toJsonString());
						
						result.add(actionFromPlugin);
					}
				}
			}
		}catch(Exception e){
			log.error("Unable to load plugin account actions",e);
		}
		
		return result;
	}

	/**
	 * For each id: when disabling, the address book's disable check runs first, and its exceptions
	 * propagate because it sits outside the try. Then the change is audited, and the stored
	 * account object is updated and saved again through addAccount. Ids with no stored account are
	 * skipped. Each failed save adds its message, or a generic one when the message is empty. A
	 * null id list gives an error message and success false.
	 */
	public GenericResult enableAccountsByIds(EnableAccountDetails enableAccountDetails) {
		List<String> accountIds = enableAccountDetails.getIds();
		boolean isEnabled = enableAccountDetails.isEnabled();
		AddressBook addressBook = AddressBook.getInstance();
		
		GenericResult result = new GenericResult();
		boolean success = false;
		List<String> errorMessages = new ArrayList<>();
		if(accountIds != null) {
			for(String accountId : accountIds) {
				zalmerio.eye.media.Account account = addressBook.getAccountById(accountId);
				
				if(!isEnabled) {
					addressBook.validateDisableAccount(account);
				}
				
				
				String name = "";
				if(account != null){
					name = account.getAccountName();
					
					AuditManager.getInstance().write(10, getUserContext(),
						"CHANGE", "enable account", "ACCOUNTS", ((isEnabled)? "enable" : "disable") + " account " + name);
					try
					{
						// The cached core object is changed in place before it is saved again.
						account.setEnabled(isEnabled);
						addressBook.addAccount(account,getUserContext());
						success = true;
					}catch(Exception e){
						log.info("Failed to enable account " + name + " with id " + accountId,e);
						success = false;
						if(e.getMessage() != null && e.getMessage().length() != 0){
							errorMessages.add(e.getMessage());
						}else{
							errorMessages.add("Account enabling failed");
						}
					}
					
					// The SSH connection pool is refreshed after the save attempt, even when the
					// save failed, so it reflects the object's new enabled state.
					if(account instanceof TelnetAccount){
						TelShMediaPoolManager.getInstance().updatePool((TelnetAccount) account);
					}
				}
			}
		}else {
			errorMessages.add("No account was given, please refresh and try again");
		}
		result.setSuccess(success);
		result.setErrorMessages(errorMessages);
		return result;
	}
	
	/**
	 * For each id with a stored account, the removal is audited and a removal request is sent. The
	 * request carries the four flags for collection units, storage and listener entries, and
	 * collected data. Failures add their message, or a generic one, and ids with no stored account
	 * are skipped.
	 */
	public GenericResult deleteAccountsByIds(MultipleAccountIdsDetails multipleAccountIdsDetails,
			boolean removeCollectionUnits, boolean removeStorageLbms, boolean removeListenerLbms, boolean removeCollectedData) {
		
		GenericResult result = new GenericResult();
		boolean success = false;
		List<String> errorMessages = new ArrayList<>();
		UserContext userContext = getUserContext();
		
		List<String> accountIds = multipleAccountIdsDetails.getIds();
		if(accountIds != null) {
			for(String accountId : accountIds) {
				AddressBook adbok = AddressBook.getInstance();
				zalmerio.eye.media.Account account = adbok.getAccountById(accountId);
				
				String name = "";
				if(account != null){
					name = account.getAccountName();
					
					AuditManager.getInstance().write(10, userContext,
						"CHANGE", "remove account", "ACCOUNTS", "remove account " + name);
					try
					{
						AccountAdministrationRequest accountAdministrationRequest = new AccountAdministrationRequest(account, userContext);
						accountAdministrationRequest.setRemoveCollectionUnits(removeCollectionUnits);
						accountAdministrationRequest.setRemoveStorageLbms(removeStorageLbms);
						accountAdministrationRequest.setRemoveCollectedData(removeCollectedData);
						accountAdministrationRequest.setRemoveListenerLbms(removeListenerLbms);
						
						adbok.removeAccount(accountAdministrationRequest);
						success = true;
					}catch(Exception e){
						log.info("Failed to remove account " + name + " with id " + accountId,e);
						success = false;
						if(e.getMessage() != null && e.getMessage().length() != 0){
							errorMessages.add(e.getMessage());
						}else{
							errorMessages.add("Account removing failed");
						}
					}
					
				}
			}
		}else {
			errorMessages.add("No account was given, please refresh and try again");
		}
		result.setSuccess(success);
		result.setErrorMessages(errorMessages);
		return result;
	}

	/**
	 * Looks the name up through the given handler, in detailed form so plugin pojos carry their
	 * key. Two plugin accounts clash only when their keys are equal; other accounts clash when
	 * their pojo classes are the same. Example: an SSH and a Hadoop account with the same name do
	 * not clash. No ids are compared, so acc itself counts if it is already stored under that
	 * name, and a null acc gives false.
	 */
	public boolean checkIfAccountsHaveTheSameName(Account acc, AccountsHandler handler) {
		if (acc != null) {
			Account accWithSameName = handler.getAccountByName(acc.getName(), true);
			if (accWithSameName != null) {
				if (acc instanceof zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount
						&& accWithSameName instanceof zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount) {
					if (((zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount) acc).getPluginKey()
							.equals(((zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount) accWithSameName).getPluginKey())) {
						return true;
					}
				} else if (accWithSameName.getClass().equals(acc.getClass())) {
					return true;
				}
			}
		}
		return false;
	}
}
