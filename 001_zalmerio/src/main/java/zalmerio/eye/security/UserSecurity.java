package zalmerio.eye.security;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/** A user's rights on the logs tree: the members visible and editable (null = all), the application include set. */
@Getter
@Setter
public class UserSecurity
{
	protected String name;
	protected Set<String> visibleMembers;
	protected Set<String> editableMembers;
	protected Set<String> includeSet;
	/** The permissions granted to the user (e.g. showMaskedData); null: none. */
	protected Set<String> permissions;

	public boolean isModuleMemberVisible(String id)
	{
		return visibleMembers == null || visibleMembers.contains(id);
	}

	public boolean isHavePermission(String permission)
	{
		return permissions != null && permissions.contains(permission);
	}

	public boolean isModuleMemberEditable(String id)
	{
		return editableMembers == null || editableMembers.contains(id);
	}
}
