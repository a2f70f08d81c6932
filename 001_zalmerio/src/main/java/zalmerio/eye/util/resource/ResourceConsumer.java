package zalmerio.eye.util.resource;

/** Work run by a thread of a ThreadsUtilization. */
public interface ResourceConsumer
{
	public void run(ResourceConsumptionInfo info) throws Exception;

	/**
	 * ThreadsUtilization.stop calls this from another thread while run may still be running.
	 */
	public void stop();

	/**
	 * Called once after run ends, whether run succeeded or threw.
	 */
	public void dispose();
}
