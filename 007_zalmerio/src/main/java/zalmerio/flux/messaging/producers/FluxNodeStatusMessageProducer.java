package zalmerio.flux.messaging.producers;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;
import zalmerio.eye.telemetry.TelemetryUtils;

/**
 * Sends the node status of the data sync centre (its telemetry listener URL) to a node (FluxNodeStatusMessageConsumer)
 */
public class FluxNodeStatusMessageProducer extends ZalmerioMessageProducerHandler
{
	public static final String HANDLER_KEY = "FluxNodeStatus";

	@Override
	protected ZalmeRioMessage getRequest()
	{
		ZalmeRioMessage message = new ZalmeRioMessage(HANDLER_KEY);
		// The URL property is set only when a URL is known; otherwise the message is sent without
		// it.
		TelemetryUtils.getTelemetryListenerUrl().ifPresent(url -> message.setProperty(TelemetryUtils.TELEMETRY_LISTENER_URL, url));
		return message;
	}
}
