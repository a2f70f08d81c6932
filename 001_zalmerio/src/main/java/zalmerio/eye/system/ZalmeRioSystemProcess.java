package zalmerio.eye.system;

/** A process running in the server that can be stopped from the processes list. */
public interface ZalmeRioSystemProcess
{
	/**
	 * Called when the process is stopped from the processes list.
	 */
	public void stop();
}
