package zalmerio.eye.search.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** The events a search data model returned for a request. */
@Getter
@Setter
public class SearchDataModelOperationResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * May be null; nextEvent and transformResult read a null array as no events.
	 */
	protected SearchDataModelEvent[] dataEvents;
}
