package zalmerio.eye.merge;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;

/** Which logs a merged log shows: their ids, and the logs themselves once given or loaded. */
@Getter
@Setter
public class MergeBrowserInfo
{
	private static final Logger log = Logger.getLogger(MergeBrowserInfo.class);

	protected String[] logBrowsersIds = new String[0];
	protected LogBrowsingManager[] logBrowsers;

	/** The merged logs; logs named only by id are loaded through the site's log catalogue (those it refuses are left out). */
	public LogBrowsingManager[] getLogBrowsers()
	{
		// The list is loaded once and cached even when empty or partial, so failed ids are not
		// retried until logBrowsers is set to null.
		if(logBrowsers == null)
		{
			List<LogBrowsingManager> list = new ArrayList<>();
			// The order follows the ids. Ids that the catalogue fails on, or answers with null,
			// are skipped.
			for(String id : logBrowsersIds)
			{
				try
				{
					LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(id);
					if(lbm != null) list.add(lbm);
				}
				catch(Exception e)
				{
					log.error("Failed to load merged log " + id, e);
				}
			}
			logBrowsers = list.toArray(new LogBrowsingManager[0]);
		}
		return logBrowsers;
	}
}
