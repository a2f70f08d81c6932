package zalmerio.eye;

import lombok.Getter;
import lombok.Setter;

/** The cached log browser of one log; reset drops it so that the next use reloads it. */
@Getter
@Setter
public class LogManager
{
	protected final String id;
	protected LogBrowsingManager lbm;

	public LogManager(String id)
	{
		this.id = id;
	}

	/**
	 * Holds the same lock getLbm holds while loading, so a reset never lands in the middle of a
	 * load.
	 */
	public synchronized void reset()
	{
		lbm = null;
	}
}
