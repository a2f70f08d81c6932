/*
 * Serializable failure counter for one file's meta, with Lombok accessors and a no-arg
 * constructor.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
public class SyncLogsMetaFailureInfo implements Serializable {

	private static final long serialVersionUID = -6775762594453114641L;

	protected int count = 0;
	protected long firstFailureTime = -1;
	protected long lastFailureTime = -1;
	protected boolean readType = true;
	protected long lastNotificationTime = -1;

	/**
	 * Adds one to count and stamps the last failure time with now; the first failure time is
	 * stamped only while it is still unset or zero.
	 */
	public void increaseError() {
		count++;
		final long now = System.currentTimeMillis();
		if (firstFailureTime <= 0) {
			setFirstFailureTime(now);
		}
		setLastFailureTime(now);
	}
}
