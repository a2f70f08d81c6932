package zalmerio.core.assets.services.loader;

import java.io.File;
import java.net.URI;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.services.basic.AssetService;
import zalmerio.config.Configuration;

/** The service of a definition that finds its resources (under data.resourcePath, relative to the root). */
public class AssetServiceLoader<A extends Asset<?>> extends AssetService<A, AssetsServiceLoaderData>
{
	private static final long serialVersionUID = 5376806203719599113L;

	public URI getResourceURI(String location)
	{
		// Without data or a resource path, locations resolve under the root itself.
		String base = data == null || data.getResourcePath() == null ? "" : data.getResourcePath();
		// For example, resourcePath "res" and location "a.json" give the root's res/a.json. An
		// absolute resourcePath ignores the root.
		File dir = new File(base).isAbsolute() ? new File(base) : new File(Configuration.ZALMERIO_ROOT_PATH, base);
		return new File(dir, location).toURI();
	}
}
