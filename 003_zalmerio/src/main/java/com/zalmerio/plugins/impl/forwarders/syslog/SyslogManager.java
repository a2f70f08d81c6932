/*
 * Keeps a process-wide singleton map from key to SyslogIF, so forwarders building the same key
 * share one syslog4j instance. getSyslog creates an instance through Syslog.createInstance the
 * first time a key is missed, under the manager's lock, and caches it. destorySyslog drops the key
 * and shuts down syslog4j's instance of that name.
 */
package com.zalmerio.plugins.impl.forwarders.syslog;

import java.util.HashMap;

import org.productivity.java.syslog4j.Syslog;
import org.productivity.java.syslog4j.SyslogIF;
import org.productivity.java.syslog4j.impl.net.AbstractNetSyslogConfig;

/**
 * Keeps one SyslogIF instance per key, so that forwarders with the same
 * configuration share a single syslog instance.
 */
public class SyslogManager {

	protected HashMap<String, SyslogIF> syslogInstances = new HashMap<String, SyslogIF>();
	private static SyslogManager current;

	private SyslogManager() {
	}

	public static SyslogManager getInstance() {
		if (current == null) {
			synchronized (SyslogManager.class) {
				if (current == null) {
					current = new SyslogManager();
				}
			}
		}

		return current;
	}

	public SyslogIF getSyslog(String key, AbstractNetSyslogConfig syslogConfig) {
		SyslogIF syslog = syslogInstances.get(key);
		if (syslog == null) {
			synchronized (this) {
				// The second lookup inside the lock stops two threads that both missed from
				// creating two instances for one key.
				syslog = syslogInstances.get(key);
				if (syslog == null) {
					syslog = Syslog.createInstance(key, syslogConfig);
					// A null result is not cached, so the next call for that key tries again.
					if (syslog != null) {
						syslogInstances.put(key, syslog);
					}
				}
			}
		}

		return syslog;
	}

	public boolean destorySyslog(String key) {
		syslogInstances.remove(key);
		// The instance is shut down only if syslog4j still has one under this key; the method
		// returns true in every case.
		if (Syslog.exists(key)) Syslog.getInstance(key).shutdown();
		return true;
	}

}
