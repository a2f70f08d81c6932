package zalmerio.eye.common;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The status of a running task: its current text, the texts it went through, whether it failed or finished. */
@Getter
@Setter
public class Status
{
	protected String currentStatus;
	protected boolean failed = false;
	protected boolean finish = false;
	protected final List<String> statuses = new ArrayList<>();

	public Status()
	{
	}

	public Status(String currentStatus)
	{
		addStatus(currentStatus);
	}

	/** A new current status, kept with the previous ones. */
	public synchronized void addStatus(String status)
	{
		statuses.add(status);
		currentStatus = status;
	}
}
