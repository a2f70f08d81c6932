/*
 * On each arriving message, only looks up its telemetryListenerUrl property and returns nothing.
 */
package zalmerio.flux.messaging.consumers;

import lombok.extern.log4j.Log4j;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

@Log4j
public class FluxNodeStatusMessageConsumer extends ZalmerioMessageConsumerHandler
{
	public void messageArrived(ZalmeRioMessage message)
	{
		message.getProperty("telemetryListenerUrl");
	}
}
