package zalmerio.eye.plugin.loader;

import org.json.simple.JSONObject;

import zalmerio.eye.plugin.PluginInfo;
import zalmerio.eye.plugin.XplgPluginResourceLoader;

public class PluginsLoaderUtil {

	public static final String RESOURCE_LOADER_KEY = "resourceLoader";

	/**
	 * The resource loader class named by metadata.json "resourceLoader" (loaded by the plugin's class loader, built with
	 * the plugin's configuration path), or null when none is named.
	 */
	public static XplgPluginResourceLoader createPluginResourceLoaderByMeta(PluginInfo pluginInfo, JSONObject metadataJson) throws Exception {
		String className = metadataJson == null ? null : (String) metadataJson.get(RESOURCE_LOADER_KEY);
		if (className == null) {
			return null;
		}
		// Loaded and initialized through the plugin's class loader, so the class may live in the
		// plugin's jars. It needs a public constructor taking one String.
		Class<?> clazz = Class.forName(className, true, pluginInfo.getXplgPluginClassLoader());
		return (XplgPluginResourceLoader) clazz.getConstructor(String.class).newInstance(pluginInfo.getConfigurationPath());
	}
}
