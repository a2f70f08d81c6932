package zalmerio.eye.data.linear;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.source.DataReference;

/**
 * A read of a log's records: count records from the referenced one (the current position when null), after skipping
 * offset records, through a filter collection (none when null); doingUpdate: the data source is brought up to date
 * first; addOriginalDataToResult: the records keep the text they were read from.
 */
@Getter
@Setter
public class LinearDataQuery implements Cloneable
{
	protected int count;
	protected int offset;
	protected DataReference dataReference;
	protected FilterCollection filter;
	protected boolean doingUpdate;
	protected boolean addOriginalDataToResult;

	public LinearDataQuery(int count, int offset)
	{
		this.count = count;
		this.offset = offset;
	}

	@Override
	public Object clone()
	{
		try
		{
			// A shallow copy: the clone shares the data reference and filter collection with this
			// query.
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			// Cannot happen, since the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}
}
