package zalmerio.eye.common;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The status of a job that advances through a known total: position out of total size, the texts it went through,
 * whether it failed and whether it finished.
 */
@Getter
@Setter
public class JobStatus implements Status
{
	protected String currentStatus;
	protected boolean failed = false;
	protected boolean finish = false;
	protected long position = 0;
	protected long totalSize = 0;
	private final List<String> allStatus = new ArrayList<>();

	public JobStatus()
	{
	}

	public JobStatus(String currentStatus)
	{
		setCurrentStatus(currentStatus);
	}

	public synchronized void setCurrentStatus(String currentStatus)
	{
		this.currentStatus = currentStatus;
		// A null status becomes current but is not kept in the history.
		if(currentStatus != null) allStatus.add(currentStatus);
	}

	/** A new current status, kept with the previous ones. */
	public void addStatus(String status)
	{
		setCurrentStatus(status);
	}

	@Override
	public synchronized String[] getAllStatus()
	{
		// Returns a copy, so callers can read it while the job keeps adding statuses.
		return allStatus.toArray(new String[0]);
	}

	/** The position in percent of the total size (0 when the total is unknown). */
	public int getPrecentPosition()
	{
		// E.g. 250 of 1000 gives 25. A position past the total is capped at 100.
		return totalSize <= 0 ? 0 : (int)Math.min(100, position * 100 / totalSize);
	}
}
