package zalmerio.eye.persistancy.list;

import java.util.Comparator;
import java.util.Iterator;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.common.JobStatus;

/**
 * Asks a sortable list to fill itself from the elements of an iterator and sort them, then keep only a number of
 * them (limit) or a percentile: the first ones, or the last ones when upper.
 */
@Getter
@Setter
public class PersistedListSortRequest<T>
{
	protected final Iterator iterator;
	protected final Comparator comparator;
	/**
	 * -1 keeps everything. Read only when percentile is not positive.
	 */
	protected long limit = -1;
	/**
	 * When positive, it overrides limit.
	 */
	protected double percentile = -1;
	/**
	 * After sorting, keeps the last elements instead of the first, for both limit and percentile.
	 */
	protected boolean upper = false;
	protected JobStatus status;
	/** How many elements the iterator holds, -1 when not known. */
	protected long eventsCount = -1;
	protected boolean optimizePercentile = false;

	public PersistedListSortRequest(Iterator iterator, Comparator comparator)
	{
		this.iterator = iterator;
		this.comparator = comparator;
	}
}
