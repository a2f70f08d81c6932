package zalmerio.eye.plugin.loader;

import zalmerio.eye.plugin.XplgPluginResourceLoader;

/**
 * Resources read from the plugin's own directory.
 */
public class DefaultXplgPluginResourceLoader implements XplgPluginResourceLoader {

	private final String configurationPath;

	/**
	 * PluginsLoaderUtil calls this String constructor reflectively with the plugin's configuration
	 * path.
	 */
	public DefaultXplgPluginResourceLoader(String configurationPath) {
		this.configurationPath = configurationPath;
	}

	public String getConfigurationPath() {
		return configurationPath;
	}
}
