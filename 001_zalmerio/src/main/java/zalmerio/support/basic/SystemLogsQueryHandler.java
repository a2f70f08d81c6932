package zalmerio.support.basic;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Set;

import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.SupportQueryResult;

/**
 * The "systemLogs" query: for each log id of the query data (lbmsIds), the files of the log's definition (logs
 * directory, relative to the root, and file name pattern): total size, last update and number. Logs without a
 * definition are left out.
 */
public class SystemLogsQueryHandler implements SupportQueryHandler
{
	public static final String QUERY_TYPE = "systemLogs";
	/**
	 * A result with null data until process runs.
	 */
	protected SupportQueryResult result = new SupportQueryResult(null);

	public void process(SupportQuery query)
	{
		ZalmerioLogResultData data = new ZalmerioLogResultData();
		Set ids = (Set)query.getData().get("lbmsIds");
		for(Object id : ids)
		{
			Element elem = SiteManagment.getInstance().getBrowserElem((String)id, false);
			if(elem == null) continue;
			LogBrowsingManager lbm = new LogBrowsingManager();
			lbm.setInformationConfiguration(elem);
			// Logs defined without a directory are left out as well.
			if(lbm.getLogsDirectory() == null) continue;
			File dir = new File(lbm.getLogsDirectory());
			// A relative directory resolves against ZALMERIO_ROOT_PATH.
			if(!dir.isAbsolute()) dir = new File(Configuration.ZALMERIO_ROOT_PATH, lbm.getLogsDirectory());
			// No pattern means every file. The glob is matched against the bare file name only.
			PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + (lbm.getLogsFileNamePattern() == null ? "*" : lbm.getLogsFileNamePattern()));
			ZalmerioLogInfo info = new ZalmerioLogInfo();
			info.setLogId((String)id);
			info.setLogName(lbm.getName());
			// Null when the directory is missing or can't be read; the log is then listed with
			// zeros.
			File[] files = dir.listFiles(f -> f.isFile() && matcher.matches(Paths.get(f.getName())));
			for(int i = 0; files != null && i < files.length; i++)
			{
				// Files of 100 and 250 bytes give size 350 and a count of 2; lastUpdated is the
				// newer of their times.
				info.setSize(info.getSize() + files[i].length());
				info.setLastUpdated(Math.max(info.getLastUpdated(), files[i].lastModified()));
				info.setNumOfLogFiles(info.getNumOfLogFiles() + 1);
			}
			data.getLogsData().put((String)id, info);
		}
		// Replaced only at the end, so a failure part way leaves the earlier result.
		result = new SupportQueryResult(data);
	}

	public SupportQueryResult getQueryResult()
	{
		return result;
	}
}
