/*
 * Carries a list of string ids, with Lombok-generated getters and setters.
 */
package zalmerio.middleware.bl.commons;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MultipleIdsInput implements Serializable {
	private static final long serialVersionUID = -7746632051197775008L;

	protected List<String> ids;
	
	/**
	 * List.of makes the list immutable and throws NullPointerException for a null id.
	 */
	public static MultipleIdsInput of(String id) {
		MultipleIdsInput ret = new MultipleIdsInput();
		ret.setIds(List.of(id));
		return ret;
	}
}
