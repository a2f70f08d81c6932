package zalmerio.eye.search.data;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;

/** A record event that stands for several records of the same time; the first is the event's own record. */
public class SearchDataModelMultiRecordEvent extends SearchDataModelRecordEvent
{
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty and is returned as is, so callers fill this list in place.
	 */
	protected List<SearchDataModelRecordEvent> events = new ArrayList<>();

	public List<SearchDataModelRecordEvent> getEvents()
	{
		return events;
	}
}
