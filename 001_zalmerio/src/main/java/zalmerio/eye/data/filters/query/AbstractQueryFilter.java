package zalmerio.eye.data.filters.query;

import zalmerio.eye.data.filters.AbstractFilter;

/** A part of a query filter, over some columns of the records (their indexes) or over all of them. */
public abstract class AbstractQueryFilter extends AbstractFilter
{
	private static final long serialVersionUID = 1L;

	/** The indexes of the columns searched, null for all columns. */
	protected final int[] filterColumns;

	protected AbstractQueryFilter(int[] filterColumns)
	{
		// The array is kept as given, not copied, so a caller's later changes show through
		// getFilterColumns.
		this.filterColumns = filterColumns;
	}

	public int[] getFilterColumns()
	{
		return filterColumns;
	}

	public boolean isAllColumnsFilter()
	{
		return filterColumns == null;
	}
}
