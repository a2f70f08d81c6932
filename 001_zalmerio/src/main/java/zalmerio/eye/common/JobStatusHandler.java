package zalmerio.eye.common;

/** Tells the status of a running job: its text, position of total and percent done. */
public interface JobStatusHandler
{
	public String getCurrentStatus();

	public long getPosition();

	public long getTotalSize();

	/**
	 * A double here, where JobStatus gives an int.
	 */
	public double getPrecentPosition();
}
