package zalmerio.middleware.bl.commons.configuration;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** How a model is shown: the names its fields show under, and its item, table and double-click actions. */
@Getter
@Setter
public class ModelConfiguration
{
	protected Map<String, String> fieldNames;
	protected List<Action> itemactions;
	protected List<Action> tableactions;
	protected List<Action> doubleClickActions;

	/** The name the field shows under, null when it has none of its own. */
	public String getFieldName(String field)
	{
		// Null both when no map is configured and when the field is missing from it.
		return fieldNames == null ? null : fieldNames.get(field);
	}
}
