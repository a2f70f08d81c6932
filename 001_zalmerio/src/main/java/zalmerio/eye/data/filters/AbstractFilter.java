package zalmerio.eye.data.filters;

import java.io.Serializable;

import zalmerio.eye.data.Record;

/** A rule on the records of a log: a filter collection keeps the records all its filters accept. */
public abstract class AbstractFilter implements Serializable
{
	private static final long serialVersionUID = 1L;

	public abstract boolean accept(Record record);

	/** The kind of the filter (its class's simple name, e.g. DateFilter), by which a collection finds its filters. */
	public String getName()
	{
		// Filters whose classes share a simple name in different packages count as one kind.
		return getClass().getSimpleName();
	}
}
