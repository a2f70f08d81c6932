package zalmerio.eye.data.filters;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.data.Record;

/**
 * A named set of filters of a log: it accepts a record when all its filters do. A transient collection is added for a
 * while (e.g. by a search) and not kept in the log's definition; searchEngineResultsOnly: the records are those the
 * index search found only.
 */
@Getter
@Setter
public class FilterCollection implements Cloneable
{
	protected String id;
	protected String name;
	protected boolean transientFilter;
	protected boolean searchEngineResultsOnly;
	protected List<AbstractFilter> filters = new ArrayList<>();

	public void addFilter(AbstractFilter filter)
	{
		filters.add(filter);
	}

	/** The filters of the kind named (e.g. DateFilter), null if none. */
	public List<AbstractFilter> getByName(String filterName)
	{
		// Returns null rather than an empty list, so callers check for null.
		List<AbstractFilter> result = null;
		for(AbstractFilter filter : filters)
		{
			if(filter.getName().equals(filterName))
			{
				if(result == null) result = new ArrayList<>();
				result.add(filter);
			}
		}
		return result;
	}

	public boolean accept(Record record)
	{
		// A collection with no filters accepts every record.
		for(AbstractFilter filter : filters) if(!filter.accept(record)) return false;
		return true;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		FilterCollection result = (FilterCollection)super.clone();
		// The clone gets a list of its own, but its filter objects are shared with the original.
		result.filters = new ArrayList<>(filters);
		return result;
	}
}
