package zalmerio.eye.common;

import lombok.Getter;
import lombok.Setter;

/** The status of a job that advances through a known total: position out of total size. */
@Getter
@Setter
public class JobStatus extends Status implements JobStatusHandler
{
	protected long position = 0;
	protected long totalSize = 0;

	/** The position in percent of the total size (0 when the total is unknown). */
	public double getPrecentPosition()
	{
		return totalSize <= 0 ? 0 : Math.min(100.0, position * 100.0 / totalSize);
	}
}
