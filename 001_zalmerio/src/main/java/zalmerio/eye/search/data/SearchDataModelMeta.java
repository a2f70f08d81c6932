package zalmerio.eye.search.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;

/** The columns of a search result, in order. */
public class SearchDataModelMeta implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected SearchDataMetaColumnInfo[] columns = new SearchDataMetaColumnInfo[0];

	public SearchDataMetaColumnInfo[] getColumns()
	{
		return columns;
	}

	public void setColumns(SearchDataMetaColumnInfo[] columns)
	{
		// A null array becomes an empty one, so the loops here need no null check.
		this.columns = columns == null ? new SearchDataMetaColumnInfo[0] : columns;
	}

	/** The index of the column the query names, -1 when there is none. */
	public int getColumnIndexByMeta(SearchDataMetaQuery metaQuery)
	{
		// Goes through getColumns so a subclass's columns (such as the merged log columns) are
		// searched.
		SearchDataMetaColumnInfo[] columns = getColumns();
		// Matching ignores case and the first match wins; a null query or name gives -1.
		if(metaQuery != null && metaQuery.getName() != null)
			for(int i = 0; i < columns.length; i++)
				if(metaQuery.getName().equalsIgnoreCase(columns[i].getName()))
					return i;
		return -1;
	}

	public SearchDataMetaColumnInfo getColumnInfoByMeta(SearchDataMetaQuery metaQuery)
	{
		int index = getColumnIndexByMeta(metaQuery);
		return index < 0 ? null : getColumns()[index];
	}

	/** Keeps the columns the view names, in the view's order; a view column the result lacks is added. */
	public void updateColumns(SearchComputationColumnInfo[] viewColumns)
	{
		// With columns [A, B, C] and view [c, D] the result is [C, D]: C as the result had it, D
		// made from the view, A and B dropped.
		List<SearchDataMetaColumnInfo> result = new ArrayList<>();
		for(SearchComputationColumnInfo viewColumn : viewColumns)
		{
			SearchDataMetaColumnInfo column = getColumnInfoByMeta(viewColumn.getMetaQuery());
			if(column == null)
				column = viewColumn.createSearchMetaColumn();
			if(column != null)
				result.add(column);
		}
		// An empty view leaves no columns; in SearchDataModelRecordsMeta, getColumns then falls
		// back to the merged log columns.
		setColumns(result.toArray(new SearchDataMetaColumnInfo[result.size()]));
	}
}
