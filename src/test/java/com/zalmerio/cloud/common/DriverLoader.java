package com.zalmerio.cloud.common;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Loads a cloud driver afresh with a settings directory first on its class path: the drivers read their
 * driver.properties (endpoints) once, from the class path of their own classes.
 */
public class DriverLoader {

	public static CloudExpoClient newDriver(Path settings, String driverDir, String properties, String className) throws Exception {
		Files.createDirectories(settings.resolve(driverDir));
		Files.writeString(settings.resolve(driverDir).resolve("driver.properties"), properties);
		// The prefix up to just before "driver.", e.g. "com.zalmerio.cloud.amazon." for the Amazon
		// driver class.
		String own = className.substring(0, className.lastIndexOf(".driver.") + 1);
		URL classes = CloudExpoClient.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader loader = new URLClassLoader(new URL[] {settings.toUri().toURL(), classes}, DriverLoader.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Classes outside that prefix, CloudExpoClient among them, come from the parent.
				// This lets the returned driver cast to the test's CloudExpoClient.
				if (!name.startsWith(own)) {
					return super.loadClass(name, resolve);
				}
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					// Classes under the prefix are defined by this loader, so each new driver
					// reads its own driver.properties.
					return c != null ? c : findClass(name);
				}
			}

			@Override
			public URL getResource(String name) {
				URL url = findResource(name);
				// This loader's URLs are searched first, so the settings directory's
				// driver.properties wins over one from the parent.
				return url != null ? url : super.getResource(name);
			}
		};
		return (CloudExpoClient) loader.loadClass(className).getDeclaredConstructor().newInstance();
	}
}
