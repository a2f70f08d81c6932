package zalmerio.middleware.bl.commons.view.common;

import java.lang.reflect.Method;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A field of a model a view shows: its name, key, default value, UI preferences and getter. */
@Getter
@Setter
@NoArgsConstructor
public class ObjectFieldInfo {

	protected String fieldName;
	protected String key;
	protected Object defaultValue;
	protected List<ObjectFieldInfo> uiprefs;
	/**
	 * Transient: the getter is found at run time by field name, not stored.
	 */
	protected transient Method method;

	public ObjectFieldInfo(String fieldName) {
		this.fieldName = fieldName;
	}
}
