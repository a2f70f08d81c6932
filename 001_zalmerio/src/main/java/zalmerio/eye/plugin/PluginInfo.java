/*
 * Holds what is known about one loaded plugin: its instance, the class loader and resource loader
 * it was loaded with, its configuration path, its metadata and the method marked @InstanceCreator.
 * There are only getters and setters with no checks, so any field may be null until it is set.
 */
package zalmerio.eye.plugin;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;

import com.zalmerio.plugins.common.interfaces.Plugin;

/**
 * A loaded plugin: its instance, class loader, directory, metadata and @InstanceCreator method.
 */
public class PluginInfo {

	private XplgPluginClassLoader xplgPluginClassLoader;
	private String configurationPath;
	private Plugin plugin;
	private Method instanceCreatorMethod;
	private PluginMetadata pluginMetadata;
	private XplgPluginResourceLoader resourceLoader;
	/**
	 * Starts as an empty set rather than null, so callers can iterate it before
	 * setSecureFieldNames is called; the setter itself accepts null.
	 */
	private Collection<String> secureFieldNames = Collections.emptySet();

	public XplgPluginClassLoader getXplgPluginClassLoader() {
		return xplgPluginClassLoader;
	}

	public void setXplgPluginClassLoader(XplgPluginClassLoader xplgPluginClassLoader) {
		this.xplgPluginClassLoader = xplgPluginClassLoader;
	}

	public String getConfigurationPath() {
		return configurationPath;
	}

	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}

	public Plugin getPlugin() {
		return plugin;
	}

	public void setPlugin(Plugin plugin) {
		this.plugin = plugin;
	}

	public Method getInstanceCreatorMethod() {
		return instanceCreatorMethod;
	}

	public void setInstanceCreatorMethod(Method instanceCreatorMethod) {
		this.instanceCreatorMethod = instanceCreatorMethod;
	}

	public PluginMetadata getPluginMetadata() {
		return pluginMetadata;
	}

	public void setPluginMetadata(PluginMetadata pluginMetadata) {
		this.pluginMetadata = pluginMetadata;
	}

	public XplgPluginResourceLoader getResourceLoader() {
		return resourceLoader;
	}

	public void setResourceLoader(XplgPluginResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	public Collection<String> getSecureFieldNames() {
		return secureFieldNames;
	}

	public void setSecureFieldNames(Collection<String> secureFieldNames) {
		this.secureFieldNames = secureFieldNames;
	}
}
