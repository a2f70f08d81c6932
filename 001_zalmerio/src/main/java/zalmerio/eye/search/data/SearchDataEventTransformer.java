package zalmerio.eye.search.data;

import java.io.Serializable;

/** Changes each event a view of a search data model returns; a null result drops the event. */
public interface SearchDataEventTransformer extends Serializable
{
	/**
	 * Serializable because ViewInfo, which holds a transformer, is serialized with the model.
	 */
	public SearchDataModelEvent transform(SearchDataModelEvent event);
}
