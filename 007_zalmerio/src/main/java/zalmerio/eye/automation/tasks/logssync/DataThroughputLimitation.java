/*
 * Counts the data added within fixed time windows of throughputTimeCheck milliseconds and tells
 * callers how long to pause once a window's total exceeds maxDataSize. Both increaseSize and
 * checkForRunning first reset the count when the window has changed.
 */
package zalmerio.eye.automation.tasks.logssync;

import lombok.Getter;
import lombok.Setter;

import zalmerio.config.Configuration;

public class DataThroughputLimitation {

	@Getter
	@Setter
	public long throughputTimeCheck = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.throughputTimeCheck", 1000L); // 1 s
	@Getter
	@Setter
	protected long maxDataSize = -1;
	protected long lastSec = -1;
	protected long size = 0;

	/**
	 * With throughputTimeCheck at zero or below, the window is never reset, so the count only
	 * grows.
	 */
	public synchronized void increaseSize(long size) {
		if (throughputTimeCheck > 0L)
			updateCurrentSec(System.currentTimeMillis());

		this.size += size;
	}

	/**
	 * @return time with which request must be paused or -1 if no need to pause
	 */
	public long checkForRunning() {
		if (maxDataSize != -1 && throughputTimeCheck > 0L)
			synchronized (this) {

				long now = System.currentTimeMillis();
				updateCurrentSec(now);

				// The wait runs to the next window boundary. For example, with a 1000 ms window
				// and a current time of 12345, the wait is 1000 - 345 = 655 ms.
				if (size > maxDataSize)
					return throughputTimeCheck - (System.currentTimeMillis() % throughputTimeCheck);
			}

		return -1;
	}

	protected void updateCurrentSec(long now) {
		// Integer division gives the window index, for example 12345 / 1000 = 12.
		long nowSec = now / throughputTimeCheck;
		if (lastSec != nowSec) {
			// start new sec
			lastSec = nowSec;
			size = 0L;
		}
	}

}
