package zalmerio.eye.search.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** Asks a search data model for events: how many, and whether only events that streamed in since the last call. */
@Getter
@Setter
public class SearchDataModelOperationRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 0; nextEvent asks for 1.
	 */
	protected int numberOfEvents;
	protected boolean newStreamingOnly = false;
}
