package zalmerio.eye.site.ui.grid.types;

import java.io.Serializable;

/** A value shown in a grid cell (a search record's link). */
public class GridValueWrapper implements Serializable {
	/**
	 * A fixed id, so serialized values stay readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;
}
