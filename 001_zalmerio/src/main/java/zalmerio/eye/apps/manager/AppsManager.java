package zalmerio.eye.apps.manager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/**
 * The applications (Audity...) of the server. The Audity application is fetched from the marketplace whose URL the
 * property apps.marketplace.audityUrl gives (none by default) into temp/marketplace/Audity.zip.
 */
public class AppsManager
{
	private static final AppsManager instance = new AppsManager();
	private static Logger log = Logger.getLogger(AppsManager.class);

	public static AppsManager getInstance()
	{
		return instance;
	}

	/** Fetches the given version of Audity (the latest when null) from the marketplace, if one is set. */
	public void updateAudityFromMarketplace(String version)
	{
		String url = Configuration.getInstance().getPropertiesManager().getProperty("apps.marketplace.audityUrl", "");
		// An empty URL (the default) means no fetch at all.
		if(url.isEmpty()) return;
		// Uses & when the URL already has a query: e.g. ...?a=1 becomes ...?a=1&version=2.
		if(version != null) url += (url.contains("?") ? "&" : "?") + "version=" + version;
		File target = new File(Configuration.ZALMERIO_TEMP_PATH + "marketplace/Audity.zip");
		// Creates temp/marketplace if needed. REPLACE_EXISTING below overwrites an earlier
		// download.
		target.getParentFile().mkdirs();
		try(InputStream in = new URL(url).openStream())
		{
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch(Exception e)
		{
			log.error("Failed to fetch Audity from " + url, e);
		}
	}
}
