package zalmerio.eye.plugin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

/**
 * One subpart entry of a plugin's metadata.json: {"id", "name", "forms": {"ACCOUNT": "form.json", ...}, "summaryFields": {"key": "label"}}.
 */
public class PluginSubpartMetadata {

	private String id;
	private String displayName;
	private PluginSubtypes type;
	private PluginKey pluginKey;
	private Map<ZalmeRioModuleType, String> formsMap;
	private Map<String, String> summeryFields;

	/**
	 * The key is pluginId plus this entry's id, and the name defaults to the id. A form key that
	 * is not a ZalmeRioModuleType name makes valueOf throw IllegalArgumentException.
	 */
	public void loadMetadataFromJson(JSONObject json, PluginSubtypes type, String pluginId) {
		this.type = type;
		this.id = (String) json.get("id");
		this.displayName = json.get("name") != null ? (String) json.get("name") : id;
		this.pluginKey = new PluginKey(pluginId, id);

		JSONObject forms = (JSONObject) json.get("forms");
		if (forms != null) {
			// formsMap and summeryFields stay null when the JSON lacks them.
			formsMap = new HashMap<>();
			for (Object key : forms.keySet()) {
				formsMap.put(ZalmeRioModuleType.valueOf((String) key), (String) forms.get(key));
			}
		}

		JSONObject summary = (JSONObject) json.get("summaryFields");
		if (summary != null) {
			// LinkedHashMap keeps the order in which the JSON object iterates its keys.
			summeryFields = new LinkedHashMap<>();
			for (Object key : summary.keySet()) {
				summeryFields.put((String) key, (String) summary.get(key));
			}
		}
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public PluginSubtypes getType() {
		return type;
	}

	public PluginKey getPluginKey() {
		return pluginKey;
	}

	public Map<ZalmeRioModuleType, String> getFormsMap() {
		return formsMap;
	}

	public Map<String, String> getSummeryFields() {
		return summeryFields;
	}
}
