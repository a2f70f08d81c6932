/*
 * Eagerly created singleton holding the system messages, their configured texts and a registry of
 * running processes. The registry is keyed by process id and keeps insertion order. Ids come from
 * an atomic counter, so concurrent callers get distinct ones.
 */
package zalmerio.eye.system;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;

/** The system's messages to the users and the registry of the processes running in the server. */
@Getter
public class ZalmeRioSystemMnager
{
	private static final ZalmeRioSystemMnager instance = new ZalmeRioSystemMnager();
	protected final SystemMessages systemMessages = new SystemMessages();
	protected final SystemMessagesConfig config = new SystemMessagesConfig();
	protected final AtomicLong nextId = new AtomicLong();
	protected final Map<String, ZalmeRioSystemProcessInfo> processes = new LinkedHashMap<>();

	public static ZalmeRioSystemMnager getInstance()
	{
		return instance;
	}

	public String getNextId()
	{
		// The first id is "1"; incrementAndGet keeps ids unique without taking the object's lock.
		return String.valueOf(nextId.incrementAndGet());
	}

	public synchronized void addSystemProcess(ZalmeRioSystemProcessInfo info)
	{
		// An info whose id is already present replaces the old entry but keeps its position in the
		// list.
		processes.put(info.getId(), info);
	}

	public synchronized void removedSystemProcess(ZalmeRioSystemProcessInfo info)
	{
		processes.remove(info.getId());
	}

	public synchronized List<ZalmeRioSystemProcessInfo> getSystemProcesses()
	{
		return new ArrayList<>(processes.values());
	}
}
