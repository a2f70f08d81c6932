package zalmerio.eye;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** Who may view and edit a module member (user or group names, "All" for everyone). */
@Getter
@Setter
public class ModuleMemberPermissions
{
	protected List<String> viewMembers = new ArrayList<>();
	protected List<String> editMembers = new ArrayList<>();

	/**
	 * True when neither list names anyone, so the member sets no permissions of its own.
	 */
	public boolean isEmpty()
	{
		return viewMembers.isEmpty() && editMembers.isEmpty();
	}
}
