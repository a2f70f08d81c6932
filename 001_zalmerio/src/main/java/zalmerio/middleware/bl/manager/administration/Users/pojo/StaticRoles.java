package zalmerio.middleware.bl.manager.administration.Users.pojo;

/** The fixed role sets of an object: view only, or edit and view. */
public class StaticRoles {

	/**
	 * Shared arrays: changing an element changes it for every user.
	 */
	public static final PermissionRole[] VIEW = { new PermissionRole("view") };

	public static final PermissionRole[] EDIT_VIEW = { new PermissionRole("edit"), new PermissionRole("view") };
}
