package zalmerio.eye.entities;

import java.io.Serializable;
import java.security.Principal;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The no-argument constructor leaves name, displayName and description null.
 */
@NoArgsConstructor
public class ZalmerioPrincipal implements Principal, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Getter
	@Setter
	protected String name;

	@Getter
	@Setter
	protected String displayName;

	@Getter
	@Setter
	protected String description;

	@Getter
	@Setter
	protected boolean deletable = true;

	@Getter
	@Setter
	protected boolean editable = true;

	/** a principal made for the running server only: the realms do not save it */
	@Getter
	@Setter
	protected boolean temporery = false;

	/**
	 * The display name defaults to the name, and the description stays null.
	 */
	public ZalmerioPrincipal(String name) {
		this(name, name);
	}

	public ZalmerioPrincipal(String name, String displayName) {
		this(name, displayName, null);
	}

	public ZalmerioPrincipal(String name, String displayName, String description) {
		this.name = name;
		this.displayName = displayName;
		this.description = description;
	}

	/** the principal type the realms store it under (user, group, policy) */
	public String getType() {
		// Subclasses override this: ZalmerioUser reports "user".
		return "principal";
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy, so mutable fields a subclass adds are shared with the
		// clone.
		return super.clone();
	}
}
