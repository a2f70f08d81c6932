package zalmerio.eye.util;

/** A limit on the CPU a task may use, in percent. */
public class CPULimitation
{
	protected double limit;

	public CPULimitation(double limit)
	{
		this.limit = limit;
	}

	public double getLimit()
	{
		return limit;
	}
}
