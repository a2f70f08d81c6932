/*
 * Detects changes to a set of files or directories by comparing the newest modification time found
 * under them with a stored baseline. setFiles records that baseline, and isFileChanged recomputes
 * the time, optionally throttled by checkForChangePeriod, and can move the baseline forward.
 * Directories contribute their filtered entries, can be scanned recursively, and can optionally
 * count their own timestamp.
 */
package zalmerio.eye.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

import zalmerio.config.Configuration;

public class FileWatcher {

	public static final String FILE_WATCHER_DEFAULT_CHECK_FOR_CHANGE = "fileWatcher.defaultCheckForChange";

	protected File[] 	files;

	/**
	 * Newest modification time in milliseconds at the last baseline; 0 when nothing watched
	 * exists.
	 */
	protected long lastChanged;

	@Getter
	@Setter
	protected FileFilter filter;

	@Getter
	@Setter
	protected boolean includeDirectoryModified = false;

	@Getter
	@Setter
	protected boolean includeSubDirs = false;

	/**
	 * Minimum milliseconds between real scans; 0 or less scans on every call.
	 */
	@Getter
	protected long checkForChangePeriod = 0;
	/**
	 * -1 means no scan has happened yet, so the first throttled call always scans.
	 */
	protected long lastCheck = -1;

	public FileWatcher() {
	}

	public FileWatcher(String file) {
		this(new File(file));
	}

	public FileWatcher(File file) {
		setFile(file);
	}

	public void setFile(File file) {
		setFiles(new File[]{file});
	}
	
	public void setFiles(File[] files) {
		this.files = files;
		updateLastChanged();
	}

	public void updateLastChanged() {
		lastChanged = getLastFilesChanged();
	}

	public long getLastFilesChanged() {
		return getLastFilesChanged(files);
	}

	public long getLastFilesChanged(File[] files) {
		// Missing files are skipped, so the result is 0 when none exist, and deleting the newest
		// file lowers it.
		long result = 0;
		if (files != null) {
			for (File file : files) {
				if (file.exists()) {
					if (file.isDirectory()) {
						File[] dirFiles = filter==null ? file.listFiles() : file.listFiles(filter);
						if (dirFiles != null) {
							ArrayList<File> dirsList = new ArrayList<>();

							for (File dirFile : dirFiles) {
								// Without includeSubDirs a subdirectory counts only by its own
								// timestamp. The filter applies at each level, so a filter that
								// rejects directories also stops recursion.
								if (includeSubDirs && dirFile.isDirectory()) {
									dirsList.add(dirFile);
								} else if (dirFile.lastModified() > result) {
									result = dirFile.lastModified();
								}
							}

							if (includeSubDirs && dirsList.size()>0) {
								long time = getLastFilesChanged(dirsList.toArray(new File[0]));
								if (time > result)
									result = time;
							}
						}
						if (includeDirectoryModified && file.lastModified() > result) {
							result = file.lastModified();
						}
					} else if (file.lastModified() > result) {
						result = file.lastModified();
					}
				}
			}
		}
		return result;
	}

	public boolean isFileChanged(boolean updateLastChanged) {
		if (checkForChangePeriod > 0) {
			long now = System.currentTimeMillis();
			// With a period of 1000, a last check at 5000 and a call at 5400, this returns false
			// without scanning; a call at 6000 scans.
			if (lastCheck > 0 && (now - lastCheck) < checkForChangePeriod) {
				return false;
			}
			lastCheck = now;
		}
		long changed = getLastFilesChanged();
		// Uses != rather than >, so an older newest time, such as after a deletion, also counts as
		// a change.
		if (changed != lastChanged) {
			if (updateLastChanged) {
				lastChanged = changed;
			}
			return true;
		}
		return false;
	}

	public void setCheckForChangePeriod(long checkForChangePeriod) {
		// -1 selects the configured default, which is 1000 ms when the property is unset.
		if (checkForChangePeriod == -1) {
			this.checkForChangePeriod = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(FILE_WATCHER_DEFAULT_CHECK_FOR_CHANGE, 1000L);
		} else {
			this.checkForChangePeriod = checkForChangePeriod;
		}
	}

	public void setDefaultCheckForChangePeriod() {
		this.checkForChangePeriod = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(FILE_WATCHER_DEFAULT_CHECK_FOR_CHANGE, 1000L);
	}
}
