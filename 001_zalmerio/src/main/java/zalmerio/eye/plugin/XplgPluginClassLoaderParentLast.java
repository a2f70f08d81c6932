package zalmerio.eye.plugin;

import java.net.URL;

/**
 * Plugin class loader that looks in the plugin's own jars before the parent ("classLoader": "parentLast").
 */
public class XplgPluginClassLoaderParentLast extends XplgPluginClassLoader {

	public XplgPluginClassLoaderParentLast(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Under the class-loading lock, looks in loaded classes, then the plugin's jars, then the
		// parent through super.loadClass. A class in both uses the plugin's copy.
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				try {
					c = findClass(name);
				} catch (ClassNotFoundException e) {
					return super.loadClass(name, resolve);
				}
			}
			if (resolve) {
				resolveClass(c);
			}
			return c;
		}
	}
}
