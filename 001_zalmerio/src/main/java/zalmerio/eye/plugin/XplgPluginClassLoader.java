package zalmerio.eye.plugin;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader of one plugin directory: its jars, then the parent (parent first).
 */
public class XplgPluginClassLoader extends URLClassLoader {

	/**
	 * The parent is asked first, as URLClassLoader does by default.
	 */
	public XplgPluginClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}
}
