/*
 * Asks every node taking part in any data sync for its status. It collects the distinct source and
 * destination account ids of all syncs and looks up the cloud node for each one. For each enabled
 * node it opens a client connection, sends one status request and reads the reply. A reply error
 * is logged as a warning. A failure on one node is logged and the loop goes on to the next id.
 */
package zalmerio.flux.scheduler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.log4j.Log4j;

import org.w3c.dom.Element;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.util.StringUtil;
import zalmerio.flux.DataSyncManager;
import zalmerio.flux.messaging.producers.FluxNodeStatusMessageProducer;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.SyncAccount;

@Log4j
public class DataSyncStatusJob extends XpoJob {

	@Override
	public void execute() {
		DataSyncManager dataSyncManager = DataSyncManager.getInstance();
		List<DataSync> dataSyncs = dataSyncManager.listAll();

		// A set, so an account used by several syncs, or as both source and destination, is
		// contacted once.
		Set<String> accountIds = new HashSet<>();
		for (DataSync dataSync : dataSyncs) {
			dataSync.getSourceAccounts().stream().map(SyncAccount::getAccountId).forEach(accountIds::add);
			dataSync.getDestinationAccounts().stream().map(SyncAccount::getAccountId).forEach(accountIds::add);
		}

		for (String accountId : accountIds) {
			XplgNode node = SiteManagment.getInstance().getCloudMgr().getNodeById(accountId);
			// Ids with no matching node, or with a disabled node, are skipped without contact.
			if (node == null || !node.isEnabled()) {
				continue;
			}
			ZalmeRioClientCommunication comm = node.createZalmeRioClientCommunication();
			// A node that cannot give a client connection is skipped too.
			if (comm == null) {
				continue;
			}
			try {
				comm.connect();
				FluxNodeStatusMessageProducer handler = new FluxNodeStatusMessageProducer();
				ZalmeRioMessage message = handler.getMessageRequest();
				ZalmeRioMessageExecuter executor = comm.createZalmeRioMessageExecuter();
				executor.sendMessage(message);
				// Reads the reply to the request just sent; only its error text is checked.
				ZalmeRioMessage result = executor.receiveMessage();
				if (StringUtil.isNotEmpty(result.getError())) {
					log.warn(result.getError());
				}
				comm.close();
			} catch (Exception e) {
				log.error("DataSyncStatusJob failed", e);
			} finally {
				comm.close();
			}
		}

	}

	@Override
	public void setConfiguration(Element elem) {
	}
}
