/*
 * Keeps a single shared registry that maps each host key to its throughput limiter. Callers
 * register through addDataThroughputLimitation, which keeps the first limiter stored for a key, so
 * every caller after that shares that one instance.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.util.HashMap;
import java.util.Map;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class DataThroughputLimitationMgr {

	private static DataThroughputLimitationMgr current = new DataThroughputLimitationMgr();
	protected Map<String, DataThroughputLimitation> hostsToDataLimitations = new HashMap<String, DataThroughputLimitation>();

	public static synchronized DataThroughputLimitationMgr getInstance() {

		if (current == null) {
			synchronized (DataThroughputLimitationMgr.class) {
				if (current == null) {
					current = new DataThroughputLimitationMgr();
				}
			}
		}

		return current;
	}

	/**
	 * Returns null for a key that was never registered. It reads the plain HashMap without taking
	 * the lock.
	 */
	public DataThroughputLimitation getHostDataThroughputLimitation(String hostKey) {
		return hostsToDataLimitations.get(hostKey);
	}

	/**
	 * When the key already exists, the stored limiter is returned and the argument is dropped, so
	 * callers must use the returned value.
	 */
	public synchronized DataThroughputLimitation addDataThroughputLimitation(String hostKey, DataThroughputLimitation dataLimitation) {
		DataThroughputLimitation result = getHostDataThroughputLimitation(hostKey);
		if (result == null) {
			result = dataLimitation;
			hostsToDataLimitations.put(hostKey, dataLimitation);
		}

		return result;
	}

}
