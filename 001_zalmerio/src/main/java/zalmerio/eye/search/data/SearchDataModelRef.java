package zalmerio.eye.search.data;

import java.io.Serializable;

/** A place in a search data model to go back to. */
public class SearchDataModelRef implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly; a subclass's objects are shared with the copy.
		return super.clone();
	}
}
