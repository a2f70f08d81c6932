package zalmerio.eye.search.data.impl.records;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;

/**
 * The meta data of a records result over several logs: the columns of each log; unless set, the result's columns are
 * those of all the logs, each name once.
 */
public class SearchDataModelRecordsMeta extends SearchDataModelMeta
{
	private static final long serialVersionUID = 1L;

	@Getter
	protected LinkedHashMap<String, SearchDataModelMeta> logIdsToMeta = new LinkedHashMap<>();
	/** How the columns are formatted, as the view asked. */
	@Getter
	@Setter
	protected SearchDataMetaColumnInfo[] columnsFormats;

	@Override
	public SearchDataMetaColumnInfo[] getColumns()
	{
		// Columns set explicitly win; the merge runs only while none are set.
		if(columns.length > 0)
			return columns;
		// The merge is rebuilt on every call, so changes to the returned array do not stick.
		List<SearchDataMetaColumnInfo> result = new ArrayList<>();
		for(SearchDataModelMeta logMeta : logIdsToMeta.values())
			for(SearchDataMetaColumnInfo column : logMeta.getColumns())
			{
				boolean known = false;
				for(SearchDataMetaColumnInfo added : result)
					known |= added.getName() != null && added.getName().equalsIgnoreCase(column.getName());
				if(!known)
					result.add(column);
			}
		return result.toArray(new SearchDataMetaColumnInfo[result.size()]);
	}

	public SearchDataModelMeta getLogSearchDataModelMeta(String logId)
	{
		return logIdsToMeta.get(logId);
	}

	public void addLogSearchDataModelMeta(String logId, SearchDataModelMeta logMeta)
	{
		// The same log id replaces the earlier meta data but keeps its place in the order.
		logIdsToMeta.put(logId, logMeta);
	}

	public void removeLogSearchDataModelMeta(String logId)
	{
		logIdsToMeta.remove(logId);
	}

	/** Adds the columns of the log. */
	public void addLogMetaInfo(LinearBrowsingManager lbm, SearchResultLogInfo logInfo)
	{
		SearchDataModelMeta logMeta = SearchResultRecordsModelHelper.createLogMeta(lbm, logInfo);
		// Keyed by the browsing manager's id; a null meta data adds nothing and leaves any earlier
		// entry.
		if(logMeta != null)
			addLogSearchDataModelMeta(lbm.getId(), logMeta);
	}
}
