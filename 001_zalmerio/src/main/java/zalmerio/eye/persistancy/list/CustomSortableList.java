/*
 * Fills the list from a sort request's iterator, sorts it with the request's comparator, and trims
 * it in memory to a count or a percentile.
 */
package zalmerio.eye.persistancy.list;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.persistancy.Disposable;
import zalmerio.eye.util.ZalmerioUtil;

/** A list of results that sorts the elements a request brings and keeps a limit or a percentile of them. */
public class CustomSortableList<T> extends ArrayList<T> implements Disposable
{
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	public void sort(PersistedListSortRequest<T> request)
	{
		// Earlier contents are dropped, and null elements from the iterator are skipped.
		clear();
		while(request.getIterator().hasNext())
		{
			Object element = request.getIterator().next();
			if(element != null)
				add((T) element);
		}
		if(request.getStatus() != null)
			request.getStatus().setCurrentStatus("Sorting " + size() + " events");
		sort(request.getComparator());
		long keep = -1;
		// A positive percentile takes precedence over limit: ZalmerioUtil.percentile gives a
		// count, and upper keeps size minus that count from the end instead of that count from the
		// front.
		if(request.getPercentile() > 0)
		{
			long index = ZalmerioUtil.percentile(size(), request.getPercentile());
			if(index >= 0)
				keep = request.isUpper() ? size() - index : index;
		}
		else if(request.getLimit() >= 0)
			keep = request.getLimit();
		// Example: 10 sorted elements and limit 3 keep the first 3, or the last 3 when upper; a
		// keep at or above size leaves all.
		if(keep >= 0 && keep < size())
		{
			List<T> kept = new ArrayList<>(request.isUpper() ? subList(size() - (int) keep, size()) : subList(0, (int) keep));
			clear();
			addAll(kept);
		}
	}

	@Override
	public void dispose()
	{
		clear();
	}
}
