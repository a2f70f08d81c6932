package zalmerio.eye.plugin;

/**
 * Gives a plugin's resources (templates, forms) to the host.
 */
public interface XplgPluginResourceLoader {
}
