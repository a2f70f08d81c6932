/*
 * Pairs a type name with an id, with Lombok-generated getters and setters.
 */
package zalmerio.middleware.bl.commons;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class TypeModelSelection implements Serializable {
	private static final long serialVersionUID = -5492405436052865820L;
	private String type;
	private String id;
}
