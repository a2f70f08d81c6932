package zalmerio.eye.common;

import lombok.Getter;
import lombok.Setter;

/** The status of a running task: a text and whether it failed. */
@Getter
@Setter
public class Status
{
	protected String currentStatus;
	protected boolean failed = false;

	public Status()
	{
	}

	public Status(String currentStatus)
	{
		this.currentStatus = currentStatus;
	}
}
