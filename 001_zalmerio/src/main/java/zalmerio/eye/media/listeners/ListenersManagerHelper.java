package zalmerio.eye.media.listeners;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/** File housekeeping of the listeners' data. */
public class ListenersManagerHelper
{
	private static Logger log = Logger.getLogger(ListenersManagerHelper.class);

	/** Where a listener's data files are kept unless its log names another directory. */
	public static String getDefaultListenerDirectory(String listenerAccountInfoId)
	{
		// ZALMERIO_ROOT_PATH must end with a separator, since nothing is put before "collection".
		// With root "/z/" and id "a1" this gives "/z/collection/listeners/a1" on Unix.
		return Configuration.ZALMERIO_ROOT_PATH + "collection" + File.separator + "listeners" + File.separator + listenerAccountInfoId;
	}

	/**
	 * Removes the collected files of one source of a listener: the files of the listener's directory (path, or the
	 * default one) named prefix + sourceKey + "."..., oldest first, all but the newest when keepLast.
	 */
	public static void removeOldListenerFiles(String listenerAccountInfoId, String prefix, String sourceKey, boolean updateTime, boolean keepLast,
			String path)
	{
		File dir = new File(path != null ? path : getDefaultListenerDirectory(listenerAccountInfoId));
		String start = (prefix == null ? "" : prefix) + sourceKey + ".";
		// The trailing dot keeps key "app" from also matching the files of "app2".
		File[] files = dir.listFiles(f -> f.isFile() && f.getName().startsWith(start));
		// listFiles gives null when the directory is missing or unreadable, and then there is
		// nothing to remove.
		if(files == null) return;
		// Files with equal modification times are ordered by name, so the file kept as newest does
		// not vary between runs.
		Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
		// With keepLast, three files lose the two oldest and a single file is kept.
		for(int i = 0; i < files.length - (keepLast ? 1 : 0); i++)
		{
			if(!files[i].delete()) log.warn("Failed to remove collected listener file " + files[i]);
		}
		if(updateTime) log.debug("listener " + listenerAccountInfoId + " files of " + dir + " cleaned at " + System.currentTimeMillis());
	}
}
