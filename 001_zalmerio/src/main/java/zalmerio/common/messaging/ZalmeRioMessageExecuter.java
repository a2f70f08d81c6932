package zalmerio.common.messaging;

import lombok.Setter;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

/** Sends a message to the other node and receives its reply. */
public abstract class ZalmeRioMessageExecuter
{
	@Setter
	protected boolean writeExceptions = false;

	public abstract void sendMessage(ZalmeRioMessage msg);

	public abstract ZalmeRioMessage receiveMessage();

	/** Sends the handler's request and hands it the reply (or the request itself when sending failed). */
	public void sendMessage(ZalmerioMessageProducerHandler handler)
	{
		ZalmeRioMessage msg = handler.getMessageRequest();
		sendMessage(msg);
		// A request that failed to send is handed back as the reply, so the handler always gets
		// exactly one message.
		handler.messageArrived(msg.containsError() ? msg : receiveMessage());
	}
}
