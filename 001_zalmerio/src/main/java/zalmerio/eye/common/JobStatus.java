package zalmerio.eye.common;

import lombok.Getter;
import lombok.Setter;

/** The status of a job that advances through a known total: position out of total size. */
@Getter
@Setter
public class JobStatus extends Status
{
	protected long position = 0;
	protected long totalSize = 0;

	/** The position in percent of the total size (0 when the total is unknown). */
	public int getPrecentPosition()
	{
		return totalSize <= 0 ? 0 : (int)Math.min(100, position * 100 / totalSize);
	}
}
