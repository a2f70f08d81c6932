package zalmerio.middleware.bl.commons.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reflection helpers of the middleware: the getters of fields by name. */
public class BEUtil {

	public static Object getObjectForMethod(Object obj, Method method) throws Exception {
		return obj == null || method == null ? null : method.invoke(obj);
	}

	/** The getter (getX or isX) of each named field of the object, the names matched ignoring case when asked. */
	public static Map<String, Method> getMethodsForFieldsNames(List<String> fieldsNames, Object obj, boolean ignoreCase) {
		// Null, not an empty map, when either argument is null.
		if (obj == null || fieldsNames == null) {
			return null;
		}
		Map<String, Method> result = new HashMap<>();
		for (Method method : obj.getClass().getMethods()) {
			if (method.getParameterCount() != 0) {
				continue;
			}
			String name = method.getName();
			// getName gives Name and isActive gives Active; a bare get or is gives an empty name
			// and is skipped.
			String field = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : null;
			if (field == null || field.isEmpty()) {
				continue;
			}
			for (String fieldName : fieldsNames) {
				if (fieldName != null && (ignoreCase ? fieldName.equalsIgnoreCase(field)
						: fieldName.equals(Character.toLowerCase(field.charAt(0)) + field.substring(1)))) {
					result.put(fieldName, method);
				}
			}
		}
		return result;
	}
}
