/*
 * Names a plugin, or one subpart of it when subpartId is set, and converts to and from a JSON
 * object with pluginId and subpartId fields. Equality and hash use both ids, so a key can serve as
 * a map key.
 */
package zalmerio.eye.plugin;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Identifies a plugin (pluginId) or one of its subparts (pluginId + subpartId).
 */
public class PluginKey {

	private static final String PLUGIN_ID_KEY = "pluginId";
	private static final String SUBPART_ID_KEY = "subpartId";

	private final String pluginId;
	private final String subpartId;

	public PluginKey(String pluginId) {
		this(pluginId, null);
	}

	public PluginKey(String pluginId, String subpartId) {
		this.pluginId = pluginId;
		this.subpartId = subpartId;
	}

	public String getPluginId() {
		return pluginId;
	}

	public String getSubpartId() {
		return subpartId;
	}

	public String toJsonString() {
		JSONObject json = new JSONObject();
		json.put(PLUGIN_ID_KEY, pluginId);
		// A null subpart is still written, as a JSON null.
		json.put(SUBPART_ID_KEY, subpartId);
		return json.toJSONString();
	}

	/** The key of its JSON form, null when the text is no plugin key (an account type such as "s3"). */
	public static PluginKey createKeyFromJsonString(String jsonStr) {
		try {
			Object json = new JSONParser().parse(jsonStr);
			// Valid JSON that is not an object also gives null, and a missing field becomes a null
			// id.
			return json instanceof JSONObject ? new PluginKey((String) ((JSONObject) json).get(PLUGIN_ID_KEY), (String) ((JSONObject) json).get(SUBPART_ID_KEY)) : null;
		} catch (ParseException e) {
			return null;
		}
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(pluginId, subpartId);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PluginKey)) {
			return false;
		}
		PluginKey other = (PluginKey) obj;
		return java.util.Objects.equals(pluginId, other.pluginId) && java.util.Objects.equals(subpartId, other.subpartId);
	}

	@Override
	public String toString() {
		// Gives the same JSON text that createKeyFromJsonString reads back into an equal key.
		return toJsonString();
	}
}
