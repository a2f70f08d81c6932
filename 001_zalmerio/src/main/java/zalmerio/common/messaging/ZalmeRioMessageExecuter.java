package zalmerio.common.messaging;

import lombok.Setter;

/** Sends a message to the other node and receives its reply. */
public abstract class ZalmeRioMessageExecuter
{
	@Setter
	protected boolean writeExceptions = false;

	public abstract void sendMessage(ZalmeRioMessage msg);

	public abstract ZalmeRioMessage receiveMessage();
}
