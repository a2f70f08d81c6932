package zalmerio.eye.search.data.impl.records;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;

/** Builds the parts of a records result from the logs searched. */
public class SearchResultRecordsModelHelper
{
	/** The columns of the log (its record mask), null when the log has no mask. */
	public static SearchDataModelMeta createLogMeta(LinearBrowsingManager lbm, SearchResultLogInfo logInfo)
	{
		// Only a LogBrowsingManager has a record mask. Any other browsing manager, or a log
		// without a mask, gives null meta.
		RecordMask mask = lbm instanceof LogBrowsingManager ? ((LogBrowsingManager) lbm).getRecordMask() : null;
		if(mask == null)
			return null;
		// One column info per mask column, in mask order, copying each column's name and type.
		SearchDataMetaColumnInfo[] columns = new SearchDataMetaColumnInfo[mask.getCulomnsNumber()];
		for(int i = 0; i < columns.length; i++)
		{
			MaskColumn column = mask.getMaskColumn(i);
			columns[i] = new SearchDataMetaColumnInfo(column.getName(), column.getType());
		}
		SearchDataModelMeta meta = new SearchDataModelMeta();
		meta.setColumns(columns);
		return meta;
	}
}
