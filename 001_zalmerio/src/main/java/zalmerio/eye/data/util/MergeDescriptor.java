package zalmerio.eye.data.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A column of a merged log: for each merged log, the index of its column shown here and whether it is visible. */
public class MergeDescriptor
{
	protected final Map<String, Integer> logToIndex = new LinkedHashMap<>();
	protected final Map<String, Boolean> logVisible = new LinkedHashMap<>();

	public void setLogMappingToRecord(String logId, int index)
	{
		logToIndex.put(logId, index);
	}

	public int getIndexForLog(String logId)
	{
		Integer index = logToIndex.get(logId);
		return index == null ? -1 : index;
	}

	public Set<String> getLogIdsAssociatedWithRecord()
	{
		return logToIndex.keySet();
	}

	public void setLogColumnVisible(String logId, boolean visible)
	{
		logVisible.put(logId, visible);
	}

	public boolean isLogVisible(String logId)
	{
		return logVisible.getOrDefault(logId, true);
	}

	/** Visible when the column is visible in at least one merged log. */
	public boolean isVisible()
	{
		for(String id : logToIndex.keySet()) if(isLogVisible(id)) return true;
		return logToIndex.isEmpty();
	}
}
