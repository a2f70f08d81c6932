package zalmerio.middleware.bl.commons.view.common;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import zalmerio.middleware.bl.commons.util.BEUtil;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;

/** Which actions an item supports: the item (data model), its type and the roles of the user on it. */
@Getter
@Setter
public class SupportedActionTypesRequest {

	protected Object dataModelObject;
	protected String dataModelType;
	protected PermissionRole[] permissionRoles;

	/** The field of the item with its getter, null when the item has no such field. */
	public ObjectFieldInfo createObjectFieldInfoFromModel(String fieldName) {
		// Case is ignored, so "Status" finds getStatus. The map is keyed by the name as given, and
		// a null item leaves it null, so this returns null.
		Map<String, java.lang.reflect.Method> methods = BEUtil.getMethodsForFieldsNames(List.of(fieldName), dataModelObject, true);
		if (methods == null || methods.get(fieldName) == null) {
			return null;
		}
		ObjectFieldInfo info = new ObjectFieldInfo(fieldName);
		info.setMethod(methods.get(fieldName));
		return info;
	}
}
