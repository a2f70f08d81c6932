package zalmerio.eye.search.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** The id and name of an object a search result refers to (e.g. a filter an event passed). */
@Getter
@Setter
public class SearchObjectIdentityWrapper implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected String id;
	/**
	 * Both stay null until set.
	 */
	protected String name;
}
