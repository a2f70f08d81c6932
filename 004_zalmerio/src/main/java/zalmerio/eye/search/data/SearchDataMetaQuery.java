package zalmerio.eye.search.data;

import java.io.Serializable;

/**
 * Names the piece of an event's data asked for (a column name).
 */
public class SearchDataMetaQuery implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept as given; a null name is not rejected here.
	 */
	protected String name;

	public SearchDataMetaQuery(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
