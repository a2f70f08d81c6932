package zalmerio.eye.site;

import lombok.Getter;
import zalmerio.eye.security.UserSecurity;

/** The user a request runs for; without a user (the system) everything is visible and editable. */
@Getter
public class UserContext
{
	protected final UserSecurity user;

	public UserContext(UserSecurity user)
	{
		this.user = user;
	}

	public boolean isModuleMemberVisible(String id)
	{
		return user == null || user.isModuleMemberVisible(id);
	}

	public boolean isModuleMemberEditable(String id)
	{
		return user == null || user.isModuleMemberEditable(id);
	}

	public boolean isTaskEditable(String taskId)
	{
		// Tasks and accounts use the module member sets: tasks are checked as editable members,
		// accounts as visible ones.
		return user == null || user.isModuleMemberEditable(taskId);
	}

	public boolean isAccountVisible(String accountId)
	{
		return user == null || user.isModuleMemberVisible(accountId);
	}

	/** Whether the visible members are limited by application (meta data) tags; not for the system. */
	public boolean shouldcheckMetaDatas()
	{
		// An include set limits the user even when empty; only null does not. isEmptyIncludeSet,
		// by contrast, treats empty like null.
		return user != null && user.getIncludeSet() != null;
	}

	public boolean isEmptyIncludeSet()
	{
		return user == null || user.getIncludeSet() == null || user.getIncludeSet().isEmpty();
	}

	public String getUserName()
	{
		return user == null ? null : user.getName();
	}

	@Override
	public String toString()
	{
		return user == null ? "system" : user.getName();
	}
}
