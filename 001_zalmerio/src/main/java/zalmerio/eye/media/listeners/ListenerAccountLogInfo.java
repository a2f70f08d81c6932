package zalmerio.eye.media.listeners;

import lombok.Getter;
import lombok.Setter;

/** The data of a listener's log: the listener account and the directory its files are kept in (null for the default). */
@Getter
@Setter
public class ListenerAccountLogInfo
{
	/**
	 * This is the listener's account id, without the internal log prefix.
	 */
	protected String accountId;
	protected String path;
}
