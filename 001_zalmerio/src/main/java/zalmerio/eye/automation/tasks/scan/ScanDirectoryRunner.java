/*
 * Walks one directory, or the given scanPaths instead, collecting every file it finds and
 * recording, per folder, the newest file modification time. The depth is bounded by the configured
 * subdirectory level. Subdirectories older than the minimum modification time are skipped. stop
 * may be called from another thread to end the walk at the next folder.
 */
package zalmerio.eye.automation.tasks.scan;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

/**
 * Scans a directory (or the given paths under it) down to the configured depth for log files, skipping directories
 * not modified since minDirectoriesLastModified; keeps per folder the newest modification time of its files
 * (foldersTimestamps) and the files found.
 */
@Getter
@Setter
public class ScanDirectoryRunner implements ResourceConsumer
{
	protected final ScanDirectory directory;
	protected final String key;
	protected ScanConfiguration scanConf;
	protected String[] scanPaths = null;
	protected String parentModuleId = null;
	protected String nodeName = null;
	/**
	 * Left null until run unless set beforehand; a preset map is added to, not cleared.
	 */
	protected HashMap<String, Long> foldersTimestamps = null;
	protected Logger scannerLog = Logger.getLogger(ScanDirectoryRunner.class);
	protected int numberOfAvailableThreads = 1;
	protected JobStatus status = new JobStatus();
	/**
	 * Never cleared, so a second run adds its files to those of the first.
	 */
	protected final List<File> scannedFiles = new ArrayList<>();
	/**
	 * Volatile so that a stop from another thread is seen by the scanning thread.
	 */
	protected volatile boolean stopped = false;

	public ScanDirectoryRunner(ScanDirectory directory, String key)
	{
		this.directory = directory;
		this.key = key;
		this.scanConf = directory.getScanConf();
	}

	public void run(ResourceConsumptionInfo info) throws Exception
	{
		if(foldersTimestamps == null)
			foldersTimestamps = new HashMap<>();
		// With no configuration the depth defaults to 1000 levels.
		int level = scanConf == null ? 1000 : scanConf.getSubdirsScanLevel();
		String[] paths = scanPaths != null ? scanPaths : new String[] { directory.getScanPath() };
		for(String path : paths)
			scan(new File(path), level);
		status.setCurrentStatus("Scanned " + scannedFiles.size() + " files in " + foldersTimestamps.size() + " folders (" + key + ")");
		status.setFinish(true);
	}

	protected void scan(File dir, int levelsLeft)
	{
		File[] files = dir.listFiles();
		// listFiles gives null for a path that is not a readable directory, so such a path is
		// skipped; a stopped runner enters no further folder.
		if(files == null || stopped)
			return;
		long minModified = scanConf == null ? -1 : scanConf.getMinDirectoriesLastModified();
		long newest = -1;
		for(File f : files)
		{
			if(f.isDirectory())
			{
				// A level counts the folder itself. With level 2, the root's files and its
				// children's files are scanned, but not grandchildren: a child gets levelsLeft 1
				// and enters nothing. A minimum of zero or less turns the date filter off.
				if(levelsLeft > 1 && (minModified <= 0 || f.lastModified() >= minModified))
					scan(f, levelsLeft - 1);
			}
			else
			{
				scannedFiles.add(f);
				newest = Math.max(newest, f.lastModified());
			}
		}
		// Folders with no files (newest still -1) get no timestamp entry.
		if(newest != -1)
			foldersTimestamps.put(dir.getAbsolutePath(), newest);
		scannerLog.debug("scanned folder " + dir + " (" + key + ")");
	}

	public void stop()
	{
		stopped = true;
	}

	public void dispose()
	{
	}
}
