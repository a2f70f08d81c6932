package zalmerio.middleware.bl.commons.configuration;

import lombok.Getter;
import lombok.Setter;

/** An action holding other actions (a menu). */
@Getter
@Setter
public class ActionGroup extends Action
{
	private static final long serialVersionUID = 1L;

	protected Action[] actions;

	/** Copies this group's own details (not its actions) into the given group. */
	public void copyDetailsInto(ActionGroup group)
	{
		group.setId(id);
		group.setType(type);
		group.setDisplayName(displayName);
		group.setSourceType(sourceType);
		group.setActionType(actionType);
		group.setRoles(roles);
		group.setNodeTypesInAction(nodeTypesInAction);
		group.setIsVisibleFieldName(isVisibleFieldName);
		group.setAdd(add);
	}
}
