package zalmerio.eye.search.resources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;

/**
 * The logs searches keep open (zalmerio.eye.search.keepSearchedLbmsOpen), one per log id, so the next search of a log
 * does not open it again. A search takes a log (in use) and releases it after; logs unused for
 * zalmerio.eye.search.searchedLbmIdleTime ms are closed.
 */
public class SearchLogsResourcesManager
{
	private static final Logger log = Logger.getLogger(SearchLogsResourcesManager.class);

	public boolean KEEP_SEARCHED_LBMS_OPEN = false;
	protected long idleTime = 5 * 60 * 1000;
	protected final LinkedHashMap<String, SearchedLbm> searchedLbms = new LinkedHashMap<>();

	public void init()
	{
		// Only init reads these. Without it, or when the properties are absent, logs are not kept
		// and idleTime stays 300000 ms (5 * 60 * 1000, five minutes).
		KEEP_SEARCHED_LBMS_OPEN = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.keepSearchedLbmsOpen", false);
		idleTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.searchedLbmIdleTime", idleTime);
	}

	/** The open log of the id that no search reads, null if none; take marks it in use. */
	public SearchedLbm getSearchedLbm(String lbmId, boolean take)
	{
		// Idle logs are closed first, so a log past its idle time is never handed out.
		closeIdle();
		synchronized(searchedLbms)
		{
			SearchedLbm searchedLbm = searchedLbms.get(lbmId);
			// A log another search holds is not shared; null tells the caller no free log is kept.
			if(searchedLbm == null || searchedLbm.isInUse())
				return null;
			if(take)
				searchedLbm.setInUse(true);
			return searchedLbm;
		}
	}

	/** Keeps the log open, in use by the search that opened it; a log kept before under the id is closed. */
	public void addSearchedLbm(SearchedLbm searchedLbm)
	{
		searchedLbm.setInUse(true);
		SearchedLbm old;
		synchronized(searchedLbms)
		{
			old = searchedLbms.put(searchedLbm.getLbmId(), searchedLbm);
		}
		// The replaced log is closed outside the lock, and only when it is a different log and no
		// search holds it.
		if(old != null && old.getLbm() != searchedLbm.getLbm() && !old.isInUse())
			old.getLbm().dispose();
	}

	/** The search is done with the log; false when the log is not kept open here (the caller closes it). */
	public boolean releaseSearcher(LogBrowsingManager lbm)
	{
		SearchedLbm searchedLbm = find(lbm);
		if(searchedLbm == null)
			return false;
		searchedLbm.setInUse(false);
		searchedLbm.setLastUsageTimestamp(System.currentTimeMillis());
		return true;
	}

	public void updateSearchedLbmLastUsageTimestamp(LogBrowsingManager lbm)
	{
		SearchedLbm searchedLbm = find(lbm);
		if(searchedLbm != null)
			searchedLbm.setLastUsageTimestamp(System.currentTimeMillis());
	}

	/** Closes all the logs no search reads. */
	public void dispose()
	{
		// With a max idle of -1, every unused log qualifies, since now minus its last use is
		// normally at least 0.
		closeIdle(-1);
	}

	protected SearchedLbm find(LogBrowsingManager lbm)
	{
		synchronized(searchedLbms)
		{
			// Matched by identity as well as id, so a log replaced under the same id is not
			// released as the kept one.
			SearchedLbm searchedLbm = lbm == null ? null : searchedLbms.get(lbm.getId());
			return searchedLbm != null && searchedLbm.getLbm() == lbm ? searchedLbm : null;
		}
	}

	protected void closeIdle()
	{
		closeIdle(idleTime);
	}

	protected void closeIdle(long maxIdle)
	{
		List<SearchedLbm> toClose = new ArrayList<>();
		long now = System.currentTimeMillis();
		synchronized(searchedLbms)
		{
			for(Iterator<SearchedLbm> it = searchedLbms.values().iterator(); it.hasNext();)
			{
				SearchedLbm searchedLbm = it.next();
				// Entries are removed under the lock but closed after it, so slow closing does not
				// block lookups. One failing close does not stop the rest.
				if(!searchedLbm.isInUse() && now - searchedLbm.getLastUsageTimestamp() > maxIdle)
				{
					toClose.add(searchedLbm);
					it.remove();
				}
			}
		}
		for(SearchedLbm searchedLbm : toClose)
		{
			try
			{
				searchedLbm.getLbm().dispose();
			}
			catch(Exception e)
			{
				log.error("Failed to close log " + searchedLbm.getLbmId(), e);
			}
		}
	}
}
