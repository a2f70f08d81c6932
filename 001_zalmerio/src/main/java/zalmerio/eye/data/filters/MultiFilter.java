package zalmerio.eye.data.filters;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.data.Record;

/** A filter made of other filter collections of a log (by id, looked up in its filter manager): a record passes when one of them accepts it. */
@Getter
@Setter
public class MultiFilter extends AbstractFilter
{
	private static final long serialVersionUID = 1L;

	protected String key;
	protected List<String> filterCollectionList;
	protected transient FilterManager fman;

	@Override
	public boolean accept(Record record)
	{
		// No list, an empty list or no manager lets every record through. The manager is
		// transient, so it is absent after deserialization.
		if(filterCollectionList == null || filterCollectionList.isEmpty() || fman == null) return true;
		for(String id : filterCollectionList)
		{
			FilterCollection collection = fman.getFilterCollectionById(id);
			// An id that matches no collection is skipped.
			if(collection != null && collection.accept(record)) return true;
		}
		return false;
	}
}
