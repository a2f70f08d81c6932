package zalmerio.eye.system;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A message of the system to the users of the UI (an id, its text and an optional link). */
@Getter
@AllArgsConstructor
public class SystemMessage
{
	protected final String id;
	protected final String text;
	protected final String link;
	/**
	 * Set when the message is created, not passed to the constructor.
	 */
	protected final long time = System.currentTimeMillis();
}
