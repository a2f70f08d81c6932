package zalmerio.eye.common;

/** Reports the progress of a running job. */
public interface JobStatusHandler
{
	public String getCurrentStatus();

	public long getPosition();

	public long getTotalSize();

	public double getPrecentPosition();
}
