package zalmerio.eye.util;

/** A limit on the CPU a task may use, in percent. */
public class CPULimitation
{
	protected double limit;
	protected long workStart = System.currentTimeMillis();

	public CPULimitation(double limit)
	{
		this.limit = limit;
	}

	public double getLimit()
	{
		return limit;
	}

	/**
	 * Called between pieces of work: when a limit below 100 is set, sleeps so that the time worked since the last call
	 * is the limit's share of the time passed.
	 */
	public void processCPU() throws InterruptedException
	{
		// A limit of 0 or less, or 100 or more, means no limit and no sleep.
		if(limit > 0 && limit < 100)
		{
			long worked = System.currentTimeMillis() - workStart;
			// E.g. limit 25 and 300 ms worked: sleep 300 * 75 / 25 = 900 ms, so work is 300 of
			// 1200 ms, 25%.
			long sleep = (long)(worked * (100 - limit) / limit);
			if(sleep > 0)
				Thread.sleep(sleep);
		}
		// Restarted after the sleep, so sleep time never counts as work.
		workStart = System.currentTimeMillis();
	}
}
