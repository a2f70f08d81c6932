package zalmerio.middleware.bl.commons.configuration;

import java.io.Serializable;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;

/**
 * An action the UI offers (e.g. add an account of a type): its id, type, display name and source type; on a model's
 * view also its action type, the roles that may run it and the node types it applies to.
 */
@Getter
@Setter
public class Action implements Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String type;
	protected String displayName;
	protected String sourceType;
	protected String actionType;
	protected PermissionRole[] roles;
	protected Set<String> nodeTypesInAction;
	protected String isVisibleFieldName;
	protected boolean add;

	/**
	 * Shallow copy: the clone shares roles and nodeTypesInAction with the original. Without
	 * Cloneable, super.clone would throw CloneNotSupportedException.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
