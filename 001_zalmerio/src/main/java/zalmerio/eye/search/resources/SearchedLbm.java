package zalmerio.eye.search.resources;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.LogBrowsingManager;

/**
 * A log kept open between searches: when it was last used and last updated, the log definition time it was opened
 * with, and whether it may be updated at every use (fast mode).
 */
@Getter
@Setter
public class SearchedLbm
{
	protected final String lbmId;
	protected final LogBrowsingManager lbm;
	protected boolean fastMode = true;
	/**
	 * Starts at -1, below any real millisecond time.
	 */
	protected long lastUpdateLogInfo = -1;
	/**
	 * Both timestamps start at creation, so a new entry counts as just used and is not idle.
	 */
	protected long lastUpdateTimestamp = System.currentTimeMillis();
	protected long lastUsageTimestamp = System.currentTimeMillis();
	/** A search is reading it. */
	protected boolean inUse = false;

	public SearchedLbm(String lbmId, LogBrowsingManager lbm)
	{
		this.lbmId = lbmId;
		this.lbm = lbm;
	}
}
