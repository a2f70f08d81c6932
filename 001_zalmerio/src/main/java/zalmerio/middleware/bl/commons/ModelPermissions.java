/*
 * Holds a parent name, three flags choosing which permission sources apply, and three permission
 * lists, with Lombok-generated getters and a no-argument constructor. The three list setters
 * replace the Lombok-generated ones. A list that is an ArrayList whose first element is a
 * UserPermission is kept as it is. Anything else is rebuilt by loadList, which turns map entries
 * holding "id" and "role" values into UserPermission objects.
 */
package zalmerio.middleware.bl.commons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import zalmerio.middleware.bl.manager.administration.Users.pojo.UserPermission;

@Getter
@Setter
@NoArgsConstructor
public class ModelPermissions implements Serializable {
	private static final long serialVersionUID = -2529057079685872425L;

	protected String parentName;
	protected boolean useParentPermissions;
	protected boolean useApptagPermissions;
	protected boolean useSpecifiedPermissions;
	protected List<UserPermission> customPermissionsIds;
	protected List<UserPermission> parentPermissionsIds;
	protected List<UserPermission> apptagPermissionsIds;


	/**
	 * Only the first element is checked, so a kept list can still hold other types further on. A
	 * null list stays null. An empty list, or any list that is not an ArrayList, such as one from
	 * List.of, is rebuilt into a new ArrayList.
	 */
	public void setCustomPermissionsIds(List<UserPermission> customPermissionsIds) {
		if( customPermissionsIds instanceof ArrayList && !customPermissionsIds.isEmpty() && customPermissionsIds.get(0) != null && customPermissionsIds.get(0) instanceof UserPermission)
			this.customPermissionsIds = customPermissionsIds;
		else
			this.customPermissionsIds = loadList(customPermissionsIds);
	}

	/**
	 * Same rule as setCustomPermissionsIds, applied to the parent list.
	 */
	public void setParentPermissionsIds(List<UserPermission> parentPermissionsIds) {
		if( parentPermissionsIds instanceof ArrayList && !parentPermissionsIds.isEmpty() && parentPermissionsIds.get(0) != null && parentPermissionsIds.get(0) instanceof UserPermission)
			this.parentPermissionsIds = parentPermissionsIds;
		else
			this.parentPermissionsIds = loadList(parentPermissionsIds);
	}

	/**
	 * Same rule as setCustomPermissionsIds, applied to the apptag list.
	 */
	public void setApptagPermissionsIds(List<UserPermission> apptagPermissionsIds) {
		if( apptagPermissionsIds instanceof ArrayList && !apptagPermissionsIds.isEmpty() && apptagPermissionsIds.get(0) != null && apptagPermissionsIds.get(0) instanceof UserPermission)
			this.apptagPermissionsIds = apptagPermissionsIds;
		else
			this.apptagPermissionsIds = loadList(apptagPermissionsIds);
	}

	// Converts a list of raw maps (with "id" and "role" entries) into permission objects
	private List<UserPermission> loadList(List fieldsMap) {
		List<UserPermission> result = null;

		// A null input gives null, not an empty list.
		if( fieldsMap != null ) {
			result = new ArrayList<>();
			// Elements that are already UserPermission pass through. Any other element must be a
			// Map whose "id" and "role" values are Strings or absent, or the casts throw
			// ClassCastException.
			for( Object obj : fieldsMap ) {
				if( obj instanceof UserPermission ) {
					result.add((UserPermission) obj);
					continue;
				}
				Map<String, Object> userObjMap = (Map<String, Object>) obj;
				String id = (String) userObjMap.get("id");
				String role = (String) userObjMap.get("role");
				UserPermission user = new UserPermission(id, role );
				result.add(user);
			}
		}

		return result;
	}
}
