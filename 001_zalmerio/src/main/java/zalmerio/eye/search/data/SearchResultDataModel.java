package zalmerio.eye.search.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.resources.SearchResourcesManager;

/**
 * The result of a search as a model to page through: the request and what the index found (dataResult), the view
 * the user asked for (columns, sort, row limit, percentile, an event transformer), the place to start from
 * (limitRef), the time range of the events returned so far, and the flags a run sets (cancel, pause, fast forward).
 */
@Getter
@Setter
public abstract class SearchResultDataModel implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	protected static Logger log = Logger.getLogger(SearchResultDataModel.class);

	protected SearchDataResult dataResult;
	protected ViewInfo viewInfo;
	protected SearchDataModelRef limitRef;
	/**
	 * Transient fields are lost on serialization and must be set again afterwards.
	 */
	protected transient JobStatus status;
	protected transient SearchResourcesManager resourcesManager;
	/** The model nextEvent reads from in place of this one, when set. */
	protected transient SearchResultDataModel delegateDataModel;
	/**
	 * Volatile so a cancel or pause set by another thread is seen by a running loop.
	 */
	protected volatile boolean isCancel = false;
	protected volatile boolean pause = false;
	/** Run through all the events at once (not paged by a user). */
	protected boolean fastForward = false;
	/**
	 * The time range stays -1 until events are returned; clear sets it back to -1.
	 */
	protected long startTime = -1;
	protected long endTime = -1;
	/** The CPU share (percent) the model's loops may use; 0 or less for no limit. */
	protected double cpuLimit = -1;

	/** What the user asked to see of the result. */
	public static class ViewInfo implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public SearchComputationColumnInfo[] viewColumns;
		public SearchComputationColumnInfo[] viewOnlyColumns;
		public SearchComputationColumnInfo[] formatColumns;
		public Comparator viewSortComparator;
		/**
		 * -1 means no row limit; viewPercentileNumber uses -1 the same way.
		 */
		public long viewRowsLimit = -1;
		/** The row limit keeps the first rows; false keeps the last. */
		public boolean viewForward = true;
		public double viewPercentileNumber = -1;
		public boolean viewPercentileUpper = false;
		public SearchDataEventTransformer eventTransformer;
	}

	public abstract String getType();

	public abstract SearchDataModelOperationResponse next(SearchDataModelOperationRequest request);

	public abstract SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request);

	public abstract boolean goToRef(SearchDataModelRef ref);

	public abstract SearchDataModelMeta getMetaData();

	/** A new model of the same search, not yet read. */
	public abstract SearchResultDataModel cleanCopy();

	public void close()
	{
	}

	/** Forgets the time range of the events returned. */
	public void clear()
	{
		startTime = -1;
		endTime = -1;
	}

	public boolean allowCached()
	{
		return false;
	}

	/** The number of events, -1 when not known. */
	public long eventsCount()
	{
		return -1;
	}

	public boolean isAllowSeperateSingleSource()
	{
		return false;
	}

	public boolean isSourcesSeperateSupported()
	{
		return false;
	}

	public boolean isSupportTimeFrames()
	{
		return true;
	}

	public boolean isSupportTimeFramesStatistics()
	{
		return false;
	}

	protected boolean isExecuteMode(int mode)
	{
		// False when there is no request, which includes a model read back from serialization,
		// since the request is transient.
		return dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().getExecuteMode() == mode;
	}

	public boolean isExecuteSearch()
	{
		return isExecuteMode(SearchDataRequest.EXECUTE_MODE_SEARCH);
	}

	public boolean isExecuteGadget()
	{
		return isExecuteMode(SearchDataRequest.EXECUTE_MODE_GADGET);
	}

	public boolean isExecuteMonitor()
	{
		return isExecuteMode(SearchDataRequest.EXECUTE_MODE_MONITOR);
	}

	/** The next single event, null at the end. */
	public SearchDataModelEvent nextEvent()
	{
		// The delegate answers the read, but this model's own view transformer is not applied
		// here.
		SearchResultDataModel model = delegateDataModel != null ? delegateDataModel : this;
		SearchDataModelOperationRequest request = new SearchDataModelOperationRequest();
		request.setNumberOfEvents(1);
		SearchDataModelOperationResponse response = model.next(request);
		// A null response, a null array or an empty one all read as the end.
		SearchDataModelEvent[] events = response == null ? null : response.getDataEvents();
		return events == null || events.length == 0 ? null : events[0];
	}

	/** The events from here on, read by nextEvent. */
	public Iterator<Object> getIterator()
	{
		return new Iterator<Object>()
		{
			SearchDataModelEvent next = null;

			@Override
			public boolean hasNext()
			{
				// The fetched event is held, so repeated hasNext calls read once. A cancel stops
				// new reads, but an event already held is still returned.
				if(next == null && !isCancel())
					next = nextEvent();
				return next != null;
			}

			@Override
			public Object next()
			{
				// Past the end this throws NoSuchElementException; remove is not supported.
				if(!hasNext())
					throw new NoSuchElementException();
				SearchDataModelEvent result = next;
				next = null;
				return result;
			}
		};
	}

	/** Passes the events of the response through the view's event transformer; those it turns to null are dropped. */
	protected void transformResult(SearchDataModelOperationResponse response)
	{
		// Without a transformer the response is left untouched.
		SearchDataEventTransformer transformer = viewInfo == null ? null : viewInfo.eventTransformer;
		if(transformer == null || response == null || response.getDataEvents() == null)
			return;
		List<SearchDataModelEvent> events = new ArrayList<>();
		for(SearchDataModelEvent event : response.getDataEvents())
		{
			SearchDataModelEvent transformed = transformer.transform(event);
			if(transformed != null)
				events.add(transformed);
		}
		// The response's array is replaced in place; it may come out shorter than what was read,
		// down to empty.
		response.setDataEvents(events.toArray(new SearchDataModelEvent[events.size()]));
	}

	public SearchComputationColumnInfo[] getViewColumns()
	{
		return viewInfo == null ? null : viewInfo.viewColumns;
	}

	public long getViewRowsLimit()
	{
		return viewInfo == null ? -1 : viewInfo.viewRowsLimit;
	}

	public double getViewPercentileNumber()
	{
		return viewInfo == null ? -1 : viewInfo.viewPercentileNumber;
	}

	public boolean getViewPercentileUpper()
	{
		return viewInfo != null && viewInfo.viewPercentileUpper;
	}

	/**
	 * Applies the view: its columns (shown, view-only, formats), then its sort, percentile and row limit, each
	 * through the model's hook.
	 */
	public void updateViewData()
	{
		// With no view, no hook runs.
		if(viewInfo == null)
			return;
		updateViewColumns(viewInfo);
		updateViewOnlyColumns(viewInfo);
		updateFormatColumns(viewInfo);
		// Hooks run in this fixed order: columns first, then sort and percentile, with the row
		// limit last.
		sort(viewInfo);
		percentile(viewInfo);
		limit(viewInfo);
	}

	protected void updateViewColumns(ViewInfo viewInfo)
	{
	}

	protected void updateViewOnlyColumns(ViewInfo viewInfo)
	{
	}

	protected void updateFormatColumns(ViewInfo viewInfo)
	{
	}

	protected void sort(ViewInfo viewInfo)
	{
	}

	protected void percentile(ViewInfo viewInfo)
	{
	}

	protected void limit(ViewInfo viewInfo)
	{
	}

	@Override
	public Object clone()
	{
		try
		{
			// Shallow: dataResult, viewInfo, limitRef and the transient fields are shared with the
			// copy, and the flags are copied as they stand.
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			// Not reached, as this class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}
}
