package zalmerio.eye.messaging;

import org.apache.log4j.Logger;

import lombok.Getter;
import zalmerio.common.messaging.ZalmeRioMessage;

/**
 * The receiving side of a message: ZalmerioMessageManager makes one per message (a class registered for the message's
 * handler key), calls messageArrived and sends back responseMessage. The session of the sender keeps objects between
 * its messages.
 */
public abstract class ZalmerioMessageConsumerHandler
{
	/**
	 * The logger is made from getClass(), so entries carry the concrete handler's class name.
	 */
	protected Logger log = Logger.getLogger(getClass());
	/**
	 * The reply starts empty. Handlers fill its data or its error, and ZalmerioMessageManager
	 * returns it to the sender.
	 */
	@Getter
	protected ZalmeRioMessage responseMessage = new ZalmeRioMessage();

	/**
	 * An exception thrown here is caught by the manager and sent back as an error reply.
	 */
	public abstract void messageArrived(ZalmeRioMessage message);

	/** The user the sender's session was logged in as. */
	protected String getUser(ZalmeRioMessage message)
	{
		// getSession also renews the session's last use and drops expired sessions, so every
		// helper here keeps the sender's session alive.
		ZalmerioMessageManager.MessageSession session = ZalmerioMessageManager.getInstance().getSession(message.getSessionId());
		return session != null ? session.getUser() : null;
	}

	/**
	 * Returns null both when the session has expired and when the key was never set.
	 */
	protected Object getSessionObject(ZalmeRioMessage message, String key)
	{
		ZalmerioMessageManager.MessageSession session = ZalmerioMessageManager.getInstance().getSession(message.getSessionId());
		return session != null ? session.getObjects().get(key) : null;
	}

	/**
	 * Without a live session the value is dropped and no error is raised.
	 */
	protected void setSessionObject(ZalmeRioMessage message, String key, Object value)
	{
		ZalmerioMessageManager.MessageSession session = ZalmerioMessageManager.getInstance().getSession(message.getSessionId());
		if(session != null) session.getObjects().put(key, value);
	}

	protected void removeSessionObject(ZalmeRioMessage message, String key)
	{
		ZalmerioMessageManager.MessageSession session = ZalmerioMessageManager.getInstance().getSession(message.getSessionId());
		if(session != null) session.getObjects().remove(key);
	}
}
