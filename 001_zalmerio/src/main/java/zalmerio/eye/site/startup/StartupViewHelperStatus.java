package zalmerio.eye.site.startup;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.common.Status;

/** The statuses of the start-up actions in their order; the last one is the current. */
public class StartupViewHelperStatus
{
	protected final List<Status> statuses = new ArrayList<>();

	/**
	 * All access is synchronized, so statuses can be added from one thread while another reads
	 * them.
	 */
	public synchronized void addStatus(Status status)
	{
		statuses.add(status);
	}

	public synchronized String[] getAllStatus()
	{
		String[] result = new String[statuses.size()];
		for(int i = 0; i < result.length; i++) result[i] = statuses.get(i).getCurrentStatus();
		return result;
	}

	public synchronized Status getCurrentStatusObject()
	{
		// Null until the first status has been added.
		return statuses.isEmpty() ? null : statuses.get(statuses.size() - 1);
	}
}
