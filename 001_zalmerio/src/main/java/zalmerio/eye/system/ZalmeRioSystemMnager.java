package zalmerio.eye.system;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;

/** The system's messages to the users and their texts, and the registry of the running processes. */
@Getter
public class ZalmeRioSystemMnager
{
	private static final ZalmeRioSystemMnager instance = new ZalmeRioSystemMnager();
	protected final SystemMessages systemMessages = new SystemMessages();
	protected final SystemMessagesConfig config = new SystemMessagesConfig();
	protected final Map<String, ZalmeRioSystemProcessInfo> systemProcesses = new ConcurrentHashMap<>();
	private final AtomicLong processIds = new AtomicLong();

	public static ZalmeRioSystemMnager getInstance()
	{
		return instance;
	}

	public String getNextId()
	{
		return String.valueOf(processIds.incrementAndGet());
	}

	public void addSystemProcess(ZalmeRioSystemProcessInfo processInfo)
	{
		systemProcesses.put(processInfo.getId(), processInfo);
	}

	public void removedSystemProcess(ZalmeRioSystemProcessInfo processInfo)
	{
		systemProcesses.remove(processInfo.getId());
	}
}
