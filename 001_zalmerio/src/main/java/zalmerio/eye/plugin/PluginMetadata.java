package zalmerio.eye.plugin;

import java.util.ArrayList;
import java.util.List;

public class PluginMetadata {

	private final PluginKey pluginKey;
	/**
	 * Holds subparts of every type in the order added. The getter returns this list itself, so
	 * callers' changes show here.
	 */
	private final List<PluginSubpartMetadata> supportedTypesMetadata = new ArrayList<>();

	public PluginMetadata(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
	}

	public PluginKey getPluginKey() {
		return pluginKey;
	}

	public void addSubparts(List<? extends PluginSubpartMetadata> subparts) {
		supportedTypesMetadata.addAll(subparts);
	}

	public List<PluginSubpartMetadata> getSupportedTypesMetadata() {
		return supportedTypesMetadata;
	}
}
