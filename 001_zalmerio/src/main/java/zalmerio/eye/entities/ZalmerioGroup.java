package zalmerio.eye.entities;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.NoArgsConstructor;

/** A group of users and groups; a group is itself a member of its associated groups (group All is the root). */
@NoArgsConstructor
public class ZalmerioGroup extends ZalmerioGroupMemberPrincipal {

	private static final long serialVersionUID = 1L;

	public final static String GROUP_TYPE = "group";

	protected Set<ZalmerioGroupMemberPrincipal> members = new LinkedHashSet<ZalmerioGroupMemberPrincipal>();
	protected Set<ZalmerioGroupMemberPrincipal> admins = new LinkedHashSet<ZalmerioGroupMemberPrincipal>();

	public ZalmerioGroup(String name, String displayName) {
		super(name, displayName);
	}

	@Override
	public String getType() {
		return GROUP_TYPE;
	}

	public Collection<ZalmerioGroupMemberPrincipal> getMembers() {
		return members;
	}

	public Collection<ZalmerioGroupMemberPrincipal> getAdmins() {
		return admins;
	}
}
