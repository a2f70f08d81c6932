/*
 * Keeps messages in the order added, under the object's lock; null messages are dropped.
 */
package zalmerio.eye.system;

import java.util.ArrayList;
import java.util.List;

/** The system messages shown to the users. */
public class SystemMessages
{
	protected final List<SystemMessage> messages = new ArrayList<>();

	public synchronized void addSystemMessage(SystemMessage message)
	{
		if(message != null) messages.add(message);
	}

	public synchronized List<SystemMessage> getMessages()
	{
		// A copy, so callers can iterate without holding the lock.
		return new ArrayList<>(messages);
	}
}
