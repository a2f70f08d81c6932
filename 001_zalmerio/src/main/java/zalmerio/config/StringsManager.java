/*
 * On the first lookup, loads every .properties file in the strings directory into one Properties,
 * where a later file overrides the keys of an earlier one in listFiles order. This class never
 * reloads the cache.
 */
package zalmerio.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/** The UI strings: every properties file of conf/ui/strings; an unknown key is returned as is. */
public class StringsManager
{
	protected Properties strings = null;

	public synchronized String getString(String key)
	{
		if(strings == null)
		{
			strings = new Properties();
			File[] files = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/ui/strings").listFiles((d, n) -> n.endsWith(".properties"));
			for(int i = 0; files != null && i < files.length; i++)
			{
				try(InputStream in = new FileInputStream(files[i]))
				{
					strings.load(in);
				}
				catch(Exception e)
				{
					Logger.getLogger(StringsManager.class).error("Failed to load " + files[i].getAbsolutePath(), e);
				}
			}
		}
		// The key itself is the fallback, so a missing string shows up as its key.
		return strings.getProperty(key, key);
	}
}
