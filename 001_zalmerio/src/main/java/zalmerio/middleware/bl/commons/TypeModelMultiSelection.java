/*
 * Holds an array of type-and-id selections with Lombok-generated accessors.
 */
package zalmerio.middleware.bl.commons;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class TypeModelMultiSelection implements Serializable {
	private static final long serialVersionUID = 4496770504403191597L;
	private TypeModelSelection[] ids;
	
	/**
	 * Wraps a single selection in a one-element array, which holds null when given null.
	 */
	public static TypeModelMultiSelection of(TypeModelSelection id) {
		TypeModelMultiSelection ret = new TypeModelMultiSelection();
		ret.ids = new TypeModelSelection[] { id };
		return ret;
	}
}
