/*
 * Caches the licence verdict in licenseValid and asks the licence manager again only when that
 * manager reports an update. For a data-volume licence it divides time into slots aligned to the
 * licence creation time. It counts the bytes indexed in the current slot in memory and compares
 * them, together with the count saved in the licence file, against the allowed volume.
 * isValidToBeActive combines validity, volume and server key into the single answer. Methods
 * touching the cached fields are synchronized on this instance.
 */
package zalmerio.eye.managment;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.security.datalimitation.ZalmeRioLicenseDataLimitationInfo;
import zalmerio.eye.security.serverkey.ZalmeRioLicenseServerKeyInfo;
import zalmerio.eye.security.timestamps.ZalmeRioLicenseTimestampsInfo;

/**
 * The licence gate of the server: whether the licence (ZalmerioLicenseManager) is valid, which components it allows,
 * and for a limited licence the data indexed per time slot (DataVolume bytes per DataTimeFrame days) and the server key.
 * Licence features are read only from a valid licence.
 */
public class ZalmerioManagment
{
	private static Logger log = Logger.getLogger(ZalmerioManagment.class);
	/**
	 * Milliseconds in a day, the unit of DataTimeFrame.
	 */
	private static final long DAY = 86400000L;

	/**
	 * null means the licence has not been checked yet, and init sets it back to null to force a
	 * new check.
	 */
	protected Boolean licenseValid = null;
	protected ZalmeRioLicenseTimestampsInfo timestampsInfo = new ZalmeRioLicenseTimestampsInfo();
	protected ZalmeRioLicenseDataLimitationInfo dataLimitationInfo = null;
	protected ZalmeRioLicenseDataLimitationInfo savedDataLimitationInfo = null;
	protected final List<ZalmeRioLicenseDataLimitationInfo> previousDataLimitationInfos = new ArrayList<>();

	public void init()
	{
		licenseValid = null;
		if(isLicenseValid())
			log.info("licence is valid, days left: " + ZalmerioLicenseManager.getInstance().getDaysLeft());
		else
			log.error("licence is not valid: logs are not served until a valid licence is saved in " + Configuration.ZALMERIO_ROOT_PATH + "license/");
	}

	public synchronized boolean isLicenseValid()
	{
		ZalmerioLicenseManager manager = ZalmerioLicenseManager.getInstance();
		// The licence is validated again on first use or when the manager reports an update.
		// Otherwise the cached answer is returned.
		if(licenseValid == null || manager.licenseWasUpdated(true)) licenseValid = manager.validate();
		return licenseValid;
	}

	public boolean isValidToBeActive()
	{
		if(!isLicenseValid()) return false;
		ZalmeRioLicenseServerKeyInfo serverKeyInfo = getServerKeyInfo();
		// Being active needs a valid licence and data volume not exceeded. When the licence
		// carries a server key, that key must also match this machine.
		return !isDataVolumeExceeded() && (serverKeyInfo == null || serverKeyInfo.isValid());
	}

	public boolean isAudiytValid()
	{
		// A plain substring test, so any components value that contains "Audity" passes.
		return isLicenseValid() && ZalmerioLicenseManager.getInstance().getPropertyString(ZalmerioLicenseManager.LICENSE_COMPONENTS_PROPERTY, "").contains("Audity");
	}

	public boolean isTransactionExpoValidAndComponentExists()
	{
		return isLicenseValid()
				&& !ZalmerioLicenseManager.getInstance().getPropertyString(ZalmerioLicenseManager.TRANSACTION_EXPO_VERSION_PROPERTY, "").isEmpty()
				&& new ApplicationComponentsManager().isComponentExists("TransactionExpo");
	}

	public int getAllowedNumberOfDS()
	{
		// An invalid licence allows no data sources.
		return isLicenseValid() ? ZalmerioLicenseManager.getInstance().getMaxDataSources() : 0;
	}

	public ZalmeRioLicenseTimestampsInfo getTimestampsInfo()
	{
		// The shared info object is refreshed on every call before it is returned.
		timestampsInfo.update();
		return timestampsInfo;
	}

	/** The start of the current data slot of a data-volume licence, -1 when the licence limits no data volume. */
	public long getCurrentDataSlotStartTime()
	{
		if(!isLicenseValid()) return -1;
		ZalmerioLicenseManager manager = ZalmerioLicenseManager.getInstance();
		if(manager.getDataVolume() == null || manager.getDataVolume().isEmpty()) return -1;
		long slot = getSlotLength();
		// A negative creation time is raised to 0 so slots count from the epoch.
		long created = Math.max(manager.getCreatedTime(), 0);
		// Integer division snaps the start to the beginning of the slot. For example, with 7-day
		// slots and 10 days since creation, 10/7 = 1, so the start is creation plus 7 days.
		return created + (System.currentTimeMillis() - created) / slot * slot;
	}

	protected long getSlotLength()
	{
		try
		{
			// DataTimeFrame is a number of days. A value that is missing or not a number gives
			// one-day slots.
			return Long.parseLong(ZalmerioLicenseManager.getInstance().getDataTimeFrame().trim()) * DAY;
		}
		catch(Exception e)
		{
			return DAY;
		}
	}

	protected ZalmeRioLicenseDataLimitationInfo createDataLimitationInfo()
	{
		long start = getCurrentDataSlotStartTime();
		long volume;
		try
		{
			volume = Long.parseLong(ZalmerioLicenseManager.getInstance().getDataVolume().trim());
		}
		catch(Exception e)
		{
			// A volume that cannot be parsed is kept as -1.
			volume = -1;
		}
		// The slot window runs from the current slot start for one slot length.
		return new ZalmeRioLicenseDataLimitationInfo(start, start + getSlotLength(), volume);
	}

	public synchronized ZalmeRioLicenseDataLimitationInfo getDataLimitationInfo()
	{
		if(dataLimitationInfo == null) dataLimitationInfo = createDataLimitationInfo();
		return dataLimitationInfo;
	}

	/**
	 * Replaces the in-memory slot info with one newly built for the current slot.
	 */
	public synchronized void resetDataLimitationInfo(boolean needToLock)
	{
		dataLimitationInfo = createDataLimitationInfo();
	}

	public synchronized ZalmeRioLicenseDataLimitationInfo getSavedDataLimitationInfo()
	{
		// Loaded lazily on first use, locking, and without keeping an old slot.
		if(savedDataLimitationInfo == null) reloadSavedDataLimitationInfo(true, false);
		return savedDataLimitationInfo;
	}

	/** Reads the saved data slot again from the licence info file; a slot other than the current one starts anew unless keepOldSlot. */
	public synchronized void reloadSavedDataLimitationInfo(boolean needToLock, boolean keepOldSlot)
	{
		ZalmeRioLicenseDataLimitationInfo saved = ZalmerioLicenseManager.getInstance().getSavedDataLimitationInfo(needToLock);
		// The saved info is used only while it belongs to the current slot, or when keepOldSlot is
		// true. Otherwise a new one is built for the current slot.
		savedDataLimitationInfo = saved != null && (keepOldSlot || saved.isCurrentDataSlot()) ? saved : createDataLimitationInfo();
	}

	public synchronized void addPreviousDataLimitationInfo()
	{
		// Records a new info built from the saved one, not the saved object itself, and does
		// nothing while nothing is saved.
		if(savedDataLimitationInfo != null) previousDataLimitationInfos.add(new ZalmeRioLicenseDataLimitationInfo(savedDataLimitationInfo));
	}

	public synchronized List getPreviousDataLimitationInfos()
	{
		// Returns a copy so callers can read the history without holding the lock.
		return new ArrayList<>(previousDataLimitationInfos);
	}

	public synchronized boolean isDataVolumeExceeded()
	{
		// A licence with no data volume is never exceeded.
		if(getCurrentDataSlotStartTime() == -1) return false;
		// Either the in-memory count alone exceeds its slot, or a saved count from the current
		// slot plus the in-memory count goes over a positive saved volume. For example, saved 600
		// plus in-memory 500 against a volume of 1000 gives 1100, which is exceeded.
		return getDataLimitationInfo().isCurrentDataSlotExceeded() || (savedDataLimitationInfo != null && savedDataLimitationInfo.isCurrentDataSlot()
				&& savedDataLimitationInfo.getCurrentDataSlotIndexSize() + getDataLimitationInfo().getCurrentDataSlotIndexSize() > savedDataLimitationInfo.getDataVolume()
				&& savedDataLimitationInfo.getDataVolume() > 0);
	}

	public synchronized void increaseCurrentDataSlotIndexSize(long size)
	{
		// Bytes are only counted while a data-volume licence is in force.
		if(getCurrentDataSlotStartTime() != -1) getDataLimitationInfo().increaseCurrentDataSlotIndexSize(size);
	}

	/** The server key of a node-bound licence checked against this node, null when the licence binds no node. */
	public ZalmeRioLicenseServerKeyInfo getServerKeyInfo()
	{
		if(!isLicenseValid()) return null;
		String key = ZalmerioLicenseManager.getInstance().getServerKey();
		// The licence key is checked against this machine's name uid.
		return key == null || key.isEmpty() ? null : new ZalmeRioLicenseServerKeyInfo(key, Configuration.getMachineNameUid());
	}
}
