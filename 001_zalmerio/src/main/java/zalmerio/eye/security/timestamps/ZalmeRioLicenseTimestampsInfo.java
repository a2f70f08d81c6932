package zalmerio.eye.security.timestamps;

import java.io.Serializable;

import lombok.Getter;

/** When a limited licence was first and last seen in use (kept in the licence info file to see the clock go back). */
@Getter
public class ZalmeRioLicenseTimestampsInfo implements Serializable
{
	protected long firstTime;
	protected long lastTime;

	public ZalmeRioLicenseTimestampsInfo()
	{
		firstTime = lastTime = System.currentTimeMillis();
	}

	public ZalmeRioLicenseTimestampsInfo(ZalmeRioLicenseTimestampsInfo info)
	{
		firstTime = info.firstTime;
		lastTime = info.lastTime;
	}

	/** Records now as the last time; false when now is before the last time seen (the clock went back). */
	public boolean update()
	{
		long now = System.currentTimeMillis();
		// Equal times pass. When the clock went back, lastTime keeps the later time already seen.
		if(now < lastTime) return false;
		lastTime = now;
		return true;
	}
}
