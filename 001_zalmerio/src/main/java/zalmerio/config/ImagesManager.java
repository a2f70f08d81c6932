/*
 * Loads the UI data properties on first request, caches them until resetUIData, and writes
 * replacements back to the same file; each method holds the instance lock.
 */
package zalmerio.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/** The UI data of conf/general/uidata.properties, read once and kept until reset. */
public class ImagesManager
{
	protected Properties uiData = null;

	public synchronized Properties getUIData()
	{
		// A missing or unreadable file still caches an empty Properties, so later calls do not
		// retry until the cache is reset.
		if(uiData == null)
		{
			uiData = new Properties();
			File f = new File(Configuration.ZALMERIO_UIDATA_CONF_PATH);
			if(f.isFile())
			{
				try(InputStream in = new FileInputStream(f))
				{
					uiData.load(in);
				}
				catch(Exception e)
				{
					Logger.getLogger(ImagesManager.class).error("Failed to load " + f.getAbsolutePath(), e);
				}
			}
		}
		return uiData;
	}

	public synchronized void resetUIData()
	{
		uiData = null;
	}

	public synchronized void setUIData(Properties prop)
	{
		// The new properties become current even when saving fails; the failure is only logged.
		uiData = prop;
		try(OutputStream out = new FileOutputStream(Configuration.ZALMERIO_UIDATA_CONF_PATH))
		{
			prop.store(out, "");
		}
		catch(Exception e)
		{
			Logger.getLogger(ImagesManager.class).error("Failed to save " + Configuration.ZALMERIO_UIDATA_CONF_PATH, e);
		}
	}
}
