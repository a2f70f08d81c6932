/*
 * Builds a "SyncLogs" request carrying the action property and the sync-logs request as data. A
 * telemetry listener URL property is added only when one is available. From the reply it keeps the
 * "cacheTimeStamp" property and then passes the reply to updateError.
 */
package zalmerio.flux.tasks.remote;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.automation.tasks.logssync.SynclogsDiretoryRequest;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;
import zalmerio.eye.telemetry.TelemetryUtils;

@NoArgsConstructor 
public class SyncLogsDirectoryMessageProducerHandler extends ZalmerioMessageProducerHandler{

	@Getter
	@Setter
	protected String action = "";

	@Getter
	@Setter
	protected SynclogsDiretoryRequest syncLogsRequest = null;

	@Getter
	@Setter
	protected long remoteCacheTimestamp = -1;
	
	@Override
	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("SyncLogs");
		msg.setProperty("action", action);
		TelemetryUtils.getTelemetryListenerUrl().ifPresent(listenerUrl ->msg.setProperty("telemetryListenerUrl", listenerUrl));
		msg.setData(getSyncLogsRequest());
		return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		// Falls back to -1 when the reply lacks the property, the same value the field starts
		// with.
		remoteCacheTimestamp = response.getPropertyAsLong("cacheTimeStamp", -1);
		updateError(response);
	}

}
