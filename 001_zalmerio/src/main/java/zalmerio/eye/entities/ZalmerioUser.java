/*
 * Describes a user principal: it reports "user" as its realm-storage type and adds a mail address
 * and a disabled flag to the inherited group-member data.
 */
package zalmerio.eye.entities;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
public class ZalmerioUser extends ZalmerioGroupMemberPrincipal {

	private static final long serialVersionUID = 1L;

	public final static String USER_TYPE = "user";

	@Getter
	@Setter
	protected String mailAddress;

	@Getter
	@Setter
	protected boolean disabled = false;

	public ZalmerioUser(String name, String displayName) {
		super(name, displayName);
	}

	@Override
	public String getType() {
		return USER_TYPE;
	}

	/** a user that administers groups */
	public boolean isAdmin() {
		// Admin status is derived rather than stored, so a single entry in the inherited
		// administered-groups collection is enough to make it true.
		return !getAdministeredGroups().isEmpty();
	}
}
