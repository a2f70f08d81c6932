/*
 * Sends a request with no data to the "SyncLogsProcess" handler and keeps the reply's payload as a
 * runner result. On an error reply the field is left unchanged, so it stays null unless an earlier
 * reply filled it.
 */
package zalmerio.flux.tasks.remote;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRunnerResultResponse;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

@NoArgsConstructor 
public class SynLogsDirectoryProcessMessageProducerHandler extends ZalmerioMessageProducerHandler{

	@Getter
	@Setter
	protected SyncLogsRunnerResultResponse synLogsResponse = null;

	@Override
	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("SyncLogsProcess");
		return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		if(!response.containsError()) {
			synLogsResponse = (SyncLogsRunnerResultResponse)response.getData();
		}
	}

}
