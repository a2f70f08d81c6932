/*
 * Adds up the size indexed in the current slot and raises an exceeded flag once it passes the
 * allowed volume; it also counts slot violations. The copy constructor carries every field over,
 * and the counting methods lock the instance.
 */
package zalmerio.eye.security.datalimitation;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** The data indexed in one time slot of a data-volume licence, against the volume the licence allows per slot. */
@Getter
public class ZalmeRioLicenseDataLimitationInfo implements Serializable
{
	protected long currentDataSlotStartTime;
	protected long currentDataSlotEndTime;
	protected long dataVolume;
	protected long currentDataSlotIndexSize = 0;
	@Setter
	protected boolean currentDataSlotExceeded = false;
	protected int slotViolations = 0;

	public ZalmeRioLicenseDataLimitationInfo(long currentDataSlotStartTime, long currentDataSlotEndTime, long dataVolume)
	{
		this.currentDataSlotStartTime = currentDataSlotStartTime;
		this.currentDataSlotEndTime = currentDataSlotEndTime;
		this.dataVolume = dataVolume;
	}

	public ZalmeRioLicenseDataLimitationInfo(ZalmeRioLicenseDataLimitationInfo info)
	{
		this(info.currentDataSlotStartTime, info.currentDataSlotEndTime, info.dataVolume);
		currentDataSlotIndexSize = info.currentDataSlotIndexSize;
		currentDataSlotExceeded = info.currentDataSlotExceeded;
		slotViolations = info.slotViolations;
	}

	public boolean isCurrentDataSlot()
	{
		long now = System.currentTimeMillis();
		// The slot is half-open: its start time is inside it, its end time is not.
		return now >= currentDataSlotStartTime && now < currentDataSlotEndTime;
	}

	public synchronized void increaseCurrentDataSlotIndexSize(long size)
	{
		currentDataSlotIndexSize += size;
		// A volume of zero or less never sets the flag; with volume 100, adding 60 then 50 gives
		// 110 and sets it.
		if(dataVolume > 0 && currentDataSlotIndexSize > dataVolume) currentDataSlotExceeded = true;
	}

	public synchronized void resetCurrentDataSlotIndexSize()
	{
		// Clears only the size; an exceeded flag stays set until it is set back through its
		// setter.
		currentDataSlotIndexSize = 0;
	}

	public synchronized void incrementSlotViolations(int count)
	{
		slotViolations += count;
	}

	public synchronized void resetSlotViolations()
	{
		slotViolations = 0;
	}
}
