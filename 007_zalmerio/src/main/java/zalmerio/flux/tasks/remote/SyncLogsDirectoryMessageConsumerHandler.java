/*
 * Serves sync-logs messages within a session, picking create, update or stop from the message's
 * "action" property. The directory runner lives as the session object "syncLogsRunner": create
 * stores it, and later update and stop messages in the same session look it up there. Failures are
 * reported by setting an error on responseMessage rather than by throwing. Any exception that
 * escapes an action is caught in messageArrived and reported the same way.
 */
package zalmerio.flux.tasks.remote;

import lombok.NoArgsConstructor;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.logssync.ProxySyncLogsDirectoryRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryRunner;
import zalmerio.eye.automation.tasks.logssync.SynclogsDiretoryRequest;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.flux.tasks.upstream.UpstreamSyncLogsDirectoryRunner;

@NoArgsConstructor 
@Deprecated
public class SyncLogsDirectoryMessageConsumerHandler extends  ZalmerioMessageConsumerHandler{

	/**
	 * Read once per handler instance with a default of true; debug output also needs the logger's
	 * debug level to be enabled.
	 */
	public final boolean debug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.debug", true);

	public void messageArrived(ZalmeRioMessage message) {
		try{
			getUser(message);
			String action = (String)message.getProperty("action");
			if(action == null || action.isEmpty()){
				log.error("No action was supplied to sync logs");
				responseMessage.setError("No action was supplied to sync logs");
			}else if("create".equals(action)){
				createSyncLogsDirectory(message);
			}else if("update".equals(action)){
				updateSyncLogsDirectory(message);
			}else if("stop".equals(action)){
				stopSyncLogsDirectory(message);
			}else{
				log.error("Unknown action was supplied to sync logs " + action);
				responseMessage.setError("Unknown action was supplied to sync logs " + action);
			}

		}catch(Exception e){
			log.error("Failed to sync logs directory",e);
			responseMessage.setError("Failed to sync logs ",e);
		}
	}	

	protected SyncLogsDirectoryRunner getSyncLogsRunner(ZalmeRioMessage message){
		return (SyncLogsDirectoryRunner)getSessionObject(message, "syncLogsRunner");
	}

	/**
	 * A runner already in the session is only logged and then replaced in the session. A remote
	 * account is looked up by id first and then by name; if either is given but neither matches,
	 * an error is set and nothing is stored.
	 */
	protected void createSyncLogsDirectory(ZalmeRioMessage message){
		SyncLogsDirectoryRunner runner = getSyncLogsRunner(message);
		if(runner != null && debug && log.isDebugEnabled()) {
			log.debug("createSyncLogsDirectory found previous sync " + runner);
		}
		SynclogsDiretoryRequest syncLogsRequest = (SynclogsDiretoryRequest)message.getData();
		if((syncLogsRequest.getRemoteAccountId() != null && !syncLogsRequest.getRemoteAccountId().isEmpty()) 
				|| (syncLogsRequest.getRemoteAccountName() != null && !syncLogsRequest.getRemoteAccountName().isEmpty())){
			AddressBook addressBook = AddressBook.getInstance();
			RemoteXplgAccount remoteAccount = (syncLogsRequest.getRemoteAccountId() != null && !syncLogsRequest.getRemoteAccountId().isEmpty()) ? (RemoteXplgAccount)addressBook.getAccountById(syncLogsRequest.getRemoteAccountId()):null;
			if(remoteAccount == null){
				remoteAccount = (syncLogsRequest.getRemoteAccountName() != null && !syncLogsRequest.getRemoteAccountName().isEmpty()) ? (RemoteXplgAccount)addressBook.getAccountByName(syncLogsRequest.getRemoteAccountName()):null;
			}
			if(remoteAccount == null){
				log.error("Unknown remote account was supplied to sync logs for account id " + syncLogsRequest.getRemoteAccountId() + " , account name " + syncLogsRequest.getRemoteAccountName());
				responseMessage.setError("Unknown remote account was supplied to sync logs for account id " + syncLogsRequest.getRemoteAccountId() + " , account name " + syncLogsRequest.getRemoteAccountName());
				return;
			}

			// The account fields are cleared on the request before the proxy receives it; the
			// proxy runs in agent mode against just the one resolved account.
			syncLogsRequest.setRemoteAccountId(null);
			syncLogsRequest.setRemoteAccountName(null);
			ProxySyncLogsDirectoryRunner proxyRunner = new ProxySyncLogsDirectoryRunner();
			proxyRunner.setRemoteAccounts(new RemoteXplgAccount[]{remoteAccount});
			proxyRunner.setAgent(true);

			runner = proxyRunner;
		}
		else	
			runner = syncLogsRequest.isUpstream() ? new UpstreamSyncLogsDirectoryRunner() : new SyncLogsDirectoryRunner();
		if(debug && log.isDebugEnabled()) {
			log.debug("createSyncLogsDirectory create runner " + runner);
		}
		runner.setRequest(syncLogsRequest);
		setSessionObject(message, "syncLogsRunner", runner);
		// The runner is stored in every case but only initialised and started when the request
		// carries root meta; otherwise it waits for an update message to supply one.
		if(syncLogsRequest.getRootMeta() != null){
			runner.init();

			Configuration.generalCacheThreadPool.submit(runner);
		}
	}

	/**
	 * Takes only the root meta from the new message and copies it onto the stored runner's
	 * request; the runner is then initialised again and resubmitted to the general pool. A missing
	 * runner sets an error.
	 */
	protected void updateSyncLogsDirectory(ZalmeRioMessage message){
		SyncLogsDirectoryRunner runner = getSyncLogsRunner(message);
		if(debug && log.isDebugEnabled()) {
			log.debug("updateSyncLogsDirectory update runner " + runner);
		}
		if(runner == null){
			log.error("Failed to get sync log runner in update");
			responseMessage.setError("Failed to get sync log runner in update");
			return;
		}
		SynclogsDiretoryRequest syncLogsRequest = (SynclogsDiretoryRequest)message.getData();
		runner.getRequest().setRootMeta(syncLogsRequest.getRootMeta());

		runner.init();

		Configuration.generalCacheThreadPool.submit(runner);
	}

	/**
	 * Having no stored runner is a silent no-op. Otherwise the runner is stopped, taken out of the
	 * session, and then disposed, in that order.
	 */
	protected void stopSyncLogsDirectory(ZalmeRioMessage message){
		SyncLogsDirectoryRunner runner = getSyncLogsRunner(message);
		if(debug && log.isDebugEnabled()) {
			log.debug("stopSyncLogsDirectory stop runner " + runner);
		}
		if(runner != null){
			runner.stop();
			removeSessionObject(message, "syncLogsRunner");
			runner.dispose();
		}
	}
}
