/*
 * Walks a configured directory tree and compares each file with stored per-file metadata, then
 * queues file results into a shared runner result: new or appended byte ranges, checksums,
 * completion marks and removed files. init must run first. It reads the request, derives the key,
 * loads the serialized meta from the cache directory and, in agent mode, drops block fingerprints
 * to fit a memory budget. run builds the filter and recurses through syncDir, which calls syncFile
 * for each accepted file. syncFile uses getBlocks0 fingerprints to tell new files from appended
 * ones, then reads chunks through readData. saveMeta and saveChecksum write the state back, and
 * the shared cancel flag stops every loop.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.inputs.io.BlockInfo;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.knowledge.util.KnowledgeFileFilter;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.MetricRecorder;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;
import zalmerio.tools.ZalmerioSystemInfo;

@Log4j
public class SyncLogsDirectoryRunner implements Runnable {

	/**
	 * Starting value of the atomicLong counter below.
	 */
	public static final long INITIAL_ATOMIC_LONG = 1; 

	/**
	 * On Windows this reads a property with default 1; on other systems it is 0. In syncDir this
	 * many accepted files per directory, when they are ZalmeRioFileWrapper instances, get
	 * resetAttributes() before their length and time are read.
	 */
	public final int FORCE_LAST_FILE_UPDATE = ZalmerioSystemInfo.isWindows() == true ? Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt("dataSource.inputs.io.MultiFilesDataSource.forceLastFileUpdate", 1) : 0;

	/**
	 * Debug output is written only when this flag and the logger's debug level are both on.
	 */
	public final boolean debug = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("tasks.logssync.debug", false);

	/**
	 * When true, saveChecksum stamps each row with the file's own last-modified time instead of
	 * the time the report was written.
	 */
	public final boolean CHECKSUM_WRITE_META_TIME = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("tasks.logssync.checksum.writeMetaTime", true);

	/**
	 * Upper bound, in bytes, of each readData call in syncFile, with a default of 1 MiB. init
	 * replaces it with the request's data block size when that is positive.
	 */
	protected int readChunkSize = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("tasks.logssync.readChunkSize", 1024 * 1024);

	protected SyncLogsDirectoryConfiguration config = null;
	@Getter
	@Setter
	protected SyncLogsDirectoryRunnerResult result = null;
	@Getter
	@Setter
	protected SynclogsDiretoryRequest request = null;
	@Getter
	@Setter
	protected SyncLogsRootDiretoryMeta rootMeta = null;
	/**
	 * Name used for the .ser meta file, the checksum report and error messages; set in init.
	 */
	protected String key = null;
	protected File rootDireotry = null;
	@Getter
	@Setter
	protected File cacheDirectory = null;

	protected FileFilter fileFilter = null;
	protected boolean useFilter = false;
	/**
	 * Depth limit for recursion: syncDir raises the level before it checks children, so a value of
	 * 2 scans the root's subdirectories but not theirs.
	 */
	protected int subdirsScanLevel = 1000;

	@Getter
	@Setter
	protected boolean cancel = false;

	@Getter
	@Setter
	protected HashMap<String, Object> changedDiretoriesMap = null;

	@Getter
	@Setter
	protected File repositoryRootDirectory = null;

	/**
	 * Holds the loaded meta's files-created timestamp, taken in init before the meta's timestamp
	 * is overwritten.
	 */
	@Getter
	@Setter
	protected long previousCreatedTimestamp = -1;

	protected boolean isAgentMode = Configuration.getInstance().isAgentMode();
	/**
	 * When true, syncDir removes each file's meta from rootMeta right after syncing it, and run
	 * clears the blocks of whatever metas remain.
	 */
	protected boolean cleanMeta = false;
	/**
	 * Either "checksum" or "update" selects which result syncFile emits again for files whose
	 * blocks init dropped; any other value emits nothing for them.
	 */
	protected String cleanModeUpdate = Configuration.getInstance().getPropertiesManager()
			.getProperty("tasks.logssync.cleanModeUpdate", "");

	/**
	 * Paths whose block fingerprints init dropped to save memory; run clears the set and drops it
	 * in its finally block.
	 */
	protected Set<String> cleanPathSet = null;

	protected AtomicLong atomicLong = new AtomicLong(INITIAL_ATOMIC_LONG);
	
	protected SyncLogsMetric metrics;

	/**
	 * Prepares a run and returns false when the request, its config or the sync directory is
	 * missing. The result object is created before those checks, so it exists even on failure.
	 * Request values override the property defaults. The stored meta is loaded here, so the key
	 * must be derived before loadMeta is called.
	 */
	public boolean init() {
		result = new SyncLogsDirectoryRunnerResult();

		// Defaults of 50 MiB for the queue size and 5 minutes for the wait time; a positive
		// request queue size replaces the first.
		result.setMaxSize(Configuration.getInstance().getPropertiesManager()
				.getPropertyAsLong("tasks.logssync.maxQueueSize", 50 * 1024 * 1024l));
		result.setMaxWaitTime(Configuration.getInstance().getPropertiesManager()
				.getPropertyAsLong("tasks.logssync.maxWaitTime", 5 * 60 * 1000l));

		if (request == null || request.getConfig() == null) {
			return false;
		}
		if (isAgentMode
				&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.agentCleanMeta", true)) {
			cleanMeta = true;
		}
		int dataBlocksSize = request.getDataBlocksSize();
		if (dataBlocksSize > 0) {
			readChunkSize = dataBlocksSize;
		}

		long maxQueueSize = request.getMaxQueueSize();
		if (maxQueueSize > 0) {
			result.setMaxSize(maxQueueSize);
		}

		// Serial inserts are enabled when the request uses multiple readers.
		result.setSerialInsertEnabled(request.isMultiReaders());

		this.config = request.getConfig();
		this.rootMeta = request.getRootMeta();

		String syncDirectory = config.getSyncDirectory();

		if (StringUtil.isEmpty(syncDirectory)) {
			return false;
		}

		// Without an explicit key, slashes, backslashes, whitespace and colons in the sync path
		// become underscores, so C:\logs\app gives the key C__logs_app.
		if (StringUtil.isNotEmpty(config.getKey())) {
			this.key = config.getKey();
		} else if (!config.getSyncDirectory().isEmpty()) {
			this.key = config.getSyncDirectory();
			this.key = this.key.replaceAll("[/\\\\\\s:]", "_");
		} else {
			this.key = "noderunner";
		}

		// Meta persisted in the cache directory takes precedence over the meta passed in the
		// request.
		SyncLogsRootDiretoryMeta loadMeta = loadMeta();
		if (loadMeta != null) {
			this.rootMeta = loadMeta;
		}
		this.previousCreatedTimestamp = rootMeta.getFilesCreatedTimestamp();
		this.rootMeta.setTimestamp(System.currentTimeMillis());

		HashMap<String, SyncLogsFileMeta> filesMap = rootMeta == null ? null : rootMeta.getFilesMap();
		
		// Only agent mode has a budget, with a default of 5 MiB; -1 turns trimming off.
		double maxMemory = isAgentMode == true
				? Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("tasks.logssync.maxMetaMemory",
						5 * 1024 * 1024.0)
				: -1.0;

		// each file meta holding blocks is estimated at 500 bytes
		if (maxMemory > 0 && filesMap != null && filesMap.size() > maxMemory / 500d) {
			Collection<SyncLogsFileMeta> collection = filesMap.values();
			long memory = 0;
			for (SyncLogsFileMeta syncLogsFileMeta : collection) {
				if (syncLogsFileMeta.getBlocks() != null) {
					memory += 500l;
				}
			}
			if (debug == true && log.isDebugEnabled() == true) {
				log.debug("init run sync directory with max memory " + maxMemory + " and meta memory " + memory);
			}
			// Over budget, metas are sorted newest first and the target drops to 70 percent.
			// Blocks are kept until the running estimate passes it, and every older meta loses its
			// blocks, with its path recorded. With 5 MiB, the target is 3,670,016 bytes, so the
			// first 7340 metas with blocks keep them and the 7341st onward lose them.
			if (memory > maxMemory) {
				SyncLogsFileMeta[] metas = collection.toArray(new SyncLogsFileMeta[0]);
				maxMemory *= 0.7;
				// Orders by lastModified in descending order, using only the sign of the
				// difference.
				Arrays.sort(metas, (o1, o2) -> {
					long result = o1.getLastModified() - o2.getLastModified();
					return result > 0 ? -1 : (result == 0 ? 0 : 1);
				});
				memory = 0;
				int index = 0;
				this.cleanPathSet = new HashSet<String>();
				for (int i = 0; i < metas.length; i++) {
					SyncLogsFileMeta syncLogsFileMeta = metas[i];

					if (syncLogsFileMeta.getBlocks() != null) {
						memory += 500l;
					}
					
					if (memory > maxMemory) {
						// Records the first index past the budget, used only by the debug message.
						if (index == 0) {
							index = i;
							if (debug == true && log.isDebugEnabled() == true) {
								log.debug("init run sync directory truncate memory to " + maxMemory
										+ " starting index " + index + " from " + metas.length + " and date "
										+ new Date(syncLogsFileMeta.getLastModified()) + " , last date =  "
										+ new Date(metas[0].getLastModified()) + " and first date = "
										+ new Date(metas[metas.length - 1].getLastModified()));
							}
						}
						if (syncLogsFileMeta.getBlocks() != null) {
							syncLogsFileMeta.setBlocks(null);
							this.cleanPathSet.add(syncLogsFileMeta.getFilePath());
						}
					}

				}
			}
		}
		
		// Built last because the metric builder receives this runner, whose key and meta are set
		// by now.
		this.metrics = createMetric();

		return true;
	}

	/**
	 * Only sets the flag; syncDir and syncFile check it between files and between chunks and
	 * return early.
	 */
	public void stop() {
		this.setCancel(true);
	}

	/**
	 * Releases the meta held by this runner and by the request, then disposes the result.
	 */
	public void dispose() {
		rootMeta = null;
		SynclogsDiretoryRequest tmpRequest = request;
		if (tmpRequest != null) {
			tmpRequest.setRootMeta(null);
		}
		SyncLogsDirectoryRunnerResult tmpResult = result;
		if (tmpResult != null) {
			tmpResult.dispose();
		}
	}

	/**
	 * Turns the config's comma-separated include and exclude lists, for files and for directories,
	 * plus the time interval into one KnowledgeFileFilter. With none of them set, fileFilter
	 * becomes null and everything is synced.
	 */
	protected void updateFilters() {
		if (config != null) {
			if (config.getSubdirsScanLevel() > 0) {
				subdirsScanLevel = config.getSubdirsScanLevel();
			}

			String filesToInclude = config.getFilesToInclude();
			String filesToExclude = config.getFilesToExclude();
			String directoriesToInclude = config.getDirectoriesToInclude();
			String directoriesToExclude = config.getDirectoriesToExclude();
			int timeInterval = config.getTimeInterval();
			String timeIntervalUnit = config.getTimeIntervalUnit();

			// A time interval makes filtering active whenever it is not -1 and has a unit, but a
			// minimum time is applied below only when the interval is positive.
			this.useFilter = StringUtil.isNotEmpty(filesToInclude) || StringUtil.isNotEmpty(filesToExclude)
					|| StringUtil.isNotEmpty(directoriesToInclude) || StringUtil.isNotEmpty(directoriesToExclude)
					|| (timeInterval != -1 && timeIntervalUnit != null);
			if (useFilter == false) {
				this.fileFilter = null;
				return;
			}
			// With a "regexp:" prefix, the rest is split on commas and used as raw patterns.
			// Without it, each entry is escaped by updateRegExpSpecialChars and every \* in the
			// escaped text becomes .*, so * acts as a wildcard.
			boolean useRegexForInclude = false;
			if (filesToInclude != null && filesToInclude.startsWith("regexp:")) {
				filesToInclude = filesToInclude.substring("regexp:".length());
				useRegexForInclude = true;
			}
			String[] filesToIncludeArr = StringUtil.isEmpty(filesToInclude) ? null : filesToInclude.split(",");
			for (int i = 0; filesToIncludeArr != null && i < filesToIncludeArr.length; i++) {
				// File patterns are lowercased in both modes; directory patterns below are only
				// trimmed.
				filesToIncludeArr[i] = filesToIncludeArr[i].trim().toLowerCase();
				if (useRegexForInclude == false) {
					String includeFilter = ZalmerioUtil.updateRegExpSpecialChars(filesToIncludeArr[i]);
					includeFilter = includeFilter.replaceAll("\\\\\\*", ".*");
					filesToIncludeArr[i] = includeFilter;
				}
			}

			boolean useRegexForExclude = false;
			if (filesToExclude != null && filesToExclude.startsWith("regexp:")) {
				filesToExclude = filesToExclude.substring("regexp:".length());
				useRegexForExclude = true;
			}

			String[] filesToExcludeArr = StringUtil.isEmpty(filesToExclude) ? null : filesToExclude.split(",");
			for (int i = 0; filesToExcludeArr != null && i < filesToExcludeArr.length; i++) {
				filesToExcludeArr[i] = filesToExcludeArr[i].trim().toLowerCase();
				if (useRegexForExclude == false) {
					String excludeFilter = ZalmerioUtil.updateRegExpSpecialChars(filesToExcludeArr[i]);
					excludeFilter = excludeFilter.replaceAll("\\\\\\*", ".*");
					filesToExcludeArr[i] = excludeFilter;
				}
			}

			// The flag is reset so that the file list's regexp setting does not carry over to the
			// directory lists.
			useRegexForInclude = false;
			if (directoriesToInclude != null && directoriesToInclude.startsWith("regexp:")) {
				directoriesToInclude = directoriesToInclude.substring("regexp:".length());
				useRegexForInclude = true;
			}

			String[] directoriesToIncludeArr = StringUtil.isEmpty(directoriesToInclude) ? null
					: directoriesToInclude.split(",");
			for (int i = 0; directoriesToIncludeArr != null && i < directoriesToIncludeArr.length; i++) {
				directoriesToIncludeArr[i] = directoriesToIncludeArr[i].trim();
				if (useRegexForInclude == false) {
					String includeFilter = ZalmerioUtil.updateRegExpSpecialChars(directoriesToIncludeArr[i]);
					includeFilter = includeFilter.replaceAll("\\\\\\*", ".*");
					directoriesToIncludeArr[i] = includeFilter;
				}
			}
			useRegexForExclude = false;
			if (directoriesToExclude != null && directoriesToExclude.startsWith("regexp:")) {
				directoriesToExclude = directoriesToExclude.substring("regexp:".length());
				useRegexForExclude = true;
			}

			String[] directoriesToExcludeArr = StringUtil.isEmpty(directoriesToExclude) ? null
					: directoriesToExclude.split(",");
			for (int i = 0; directoriesToExcludeArr != null && i < directoriesToExcludeArr.length; i++) {
				directoriesToExcludeArr[i] = directoriesToExcludeArr[i].trim();
				if (useRegexForExclude == false) {
					String excludeFilter = ZalmerioUtil.updateRegExpSpecialChars(directoriesToExcludeArr[i]);
					excludeFilter = excludeFilter.replaceAll("\\\\\\*", ".*");
					directoriesToExcludeArr[i] = excludeFilter;
				}
			}
			// A minTime of -1 leaves the filter without a time limit. Otherwise a DateFilter built
			// from the interval and its unit gives the earliest accepted time.
			long minTime = -1;
			int minTimeFilterType = 1;
			if (timeInterval > 0 && timeIntervalUnit != null) {
				int timeType = DateFilterHelper.getDateFilterTimeType(timeIntervalUnit);
				if (timeType != -1) {
					DateFilter df = new DateFilter();
					df.setTimeOpType(1);
					df.setTimeType(timeType);
					df.setTimeGap(timeInterval);
					df.updateMinTime();
					minTime = df.getMinDate().getTime();
				}
			}
			KnowledgeFileFilter knowledgeFileFilter = new KnowledgeFileFilter(filesToIncludeArr, filesToExcludeArr,
					false, minTime, minTimeFilterType, directoriesToIncludeArr, directoriesToExcludeArr);
			knowledgeFileFilter.setUseDirectoriesMap(false);
			this.fileFilter = knowledgeFileFilter;
		}
	}

	/**
	 * Runs one sync pass. Any Throwable is logged and sets cancel. The finally block always marks
	 * the result completed, disposes it in agent mode when the run was canceled, and drops the
	 * trimmed-path set.
	 */
	public void run() {
		try {
			updateFilters();

			int subDirLevel = 0;

			String syncDirectory = config.getSyncDirectory();

			this.rootDireotry = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(new File(syncDirectory));
			// Either an existing root or a listable one is enough to start.
			if (rootDireotry.exists() == true || rootDireotry.listFiles() != null) {
				long start = System.currentTimeMillis();
				if (debug == true && log.isDebugEnabled() == true) {
					log.debug("start run log sync runner on direcory " + rootDireotry);
				}
				
				long startTime = System.currentTimeMillis();
				// The root starts at level 0 with the empty relative path and the folder meta for
				// "", with the filter applied to directories.
				syncDir(rootMeta.getFolderMeta(""), "", rootDireotry, subDirLevel, fileFilter, true);
				
				if (debug == true && log.isDebugEnabled() == true) {
					log.debug("finish run log sync runner on direcory " + rootDireotry + " in "
							+ (System.currentTimeMillis() - start));
				}
				
				if (MetricRecorder.isMetricEnabled() == true) {
					metrics.metricEvent("event.data-sync.end", "Sync Summary", metrics.createSummaryAttributes());
					metrics.metricInfo("process.time", startTime, System.currentTimeMillis() - startTime, null);
				}
				
				// Removal detection compares every stored meta key with the paths syncFile
				// recorded through addUsedFile. Each unseen key is queued as a type 4 result and
				// counted as removed. When both sizes are equal, the scan is skipped.
				if (this.result.isCanceled() == false && this.result.isAddDeletedToQueue() == true) {
					HashSet<String> set = this.result.getUsingFiles();
					SyncLogsRootDiretoryMeta meta = getRootMeta();
					if (meta != null) {
						HashMap<String, SyncLogsFileMeta> filesMap = meta.getFilesMap();
						if (filesMap != null && filesMap.size() != set.size()) {
							for (String key : filesMap.keySet()) {
								SyncLogsFileMeta m = filesMap.get(key);
								if (m != null && set.contains(key) == false) {
									SyncLogsFileResult fileResult = new SyncLogsFileResult();
									fileResult.setType(4);
									
									metrics.getSyncSummary().setFilesRemove(metrics.getSyncSummary().getFilesRemove() + 1);
									
									fileResult.setFileMeta(m);
									addFileResult(fileResult, false);
									if (debug == true && log.isDebugEnabled() == true) {
										log.debug("Remove meta for file " + key);
									}
								}
							}
						}
					}

				}
			}
			// Unlike the per-file removal in syncDir, this pass keeps the metas themselves and
			// only drops their fingerprints after the pass.
			if (cleanMeta == true) {
				SyncLogsRootDiretoryMeta meta = rootMeta;
				if (meta != null && meta.getFilesMap() != null) {
					Collection<SyncLogsFileMeta> collection = meta.getFilesMap().values();
					for (SyncLogsFileMeta syncLogsFileMeta : collection) {
						syncLogsFileMeta.setBlocks(null);
					}
				}
			}
		} catch (Throwable e) {
			log.error("Failed to run sync logs directory" + getDirectoryRunnerKey(), e);
			cancel = true;
		} finally {
			this.result.setCompleted(true);
			if (isAgentMode == true && isCancel() == true) {
				this.dispose();
			}
			if (this.cleanPathSet != null) {
				this.cleanPathSet.clear();
				this.cleanPathSet = null;
			}
		}
	}

	/**
	 * Syncs one directory and recurses into its subdirectories. The returned directory result is
	 * never filled in here, and null is returned once cancel is set. Errors for a file are
	 * recorded and the loop moves on to the next file; errors for the directory itself are
	 * recorded and the method returns.
	 */
	protected SyncLogsDirectoryResult syncDir(SyncLogsDirectoryMeta directoryMeta, String relativePath,
			File directory, int subDirLevel, FileFilter fileFilter, boolean useFileFilterForDirectories) {

		if (isCancel() == true) {
			return null;
		}
		SyncLogsDirectoryResult dirResult = new SyncLogsDirectoryResult();

		try {

			FileFilter currFilter = fileFilter;

			// Each directory works on a clone, so changes to the include-directory patterns below
			// stay out of the caller's filter. If cloning fails, the caller's filter is used as it
			// is.
			if (currFilter instanceof KnowledgeFileFilter) {
				try {
					currFilter = (FileFilter) ((KnowledgeFileFilter) currFilter).clone();
					((KnowledgeFileFilter) currFilter).setAcceptAllByIncludeDirPatterns(true);
				} catch (Exception e) {
					log.error("Failed to clone KnowledgeFileFilter", e);
				}
			}

			// The directory itself is checked with acceptAllByIncludeDirPatterns on, and a
			// rejected directory yields an empty result.
			if (currFilter != null && currFilter.accept(directory) == false) {
				return dirResult;
			}

			if (currFilter instanceof KnowledgeFileFilter) {
				((KnowledgeFileFilter) currFilter).reset();
			}

			// With a filter, listing already drops the entries the filter rejects.
			File[] files = currFilter == null ? directory.listFiles() : directory.listFiles(currFilter);

			if (files != null) {
				boolean useFileFilterForDirectoriesTmp = false;
				// Below the root, a directory matching the include-directory patterns clears those
				// patterns for its subtree and filters its files. Otherwise accept-all stays on
				// and its files are skipped. At the root, files are filtered only when no
				// include-directory patterns exist.
				if (subDirLevel > 0) {
					if (currFilter instanceof KnowledgeFileFilter) {
						KnowledgeFileFilter knowledgeFileFilter = (KnowledgeFileFilter) currFilter;
						knowledgeFileFilter.setAcceptAllByIncludeDirPatterns(false);
						if (knowledgeFileFilter.accept(directory) == true) {
							knowledgeFileFilter.setIncludeDirPatterns(new Pattern[0]);
							useFileFilterForDirectoriesTmp = true;
						}else {
							knowledgeFileFilter.setAcceptAllByIncludeDirPatterns(true);
						}

					}
				} else {
					useFileFilterForDirectoriesTmp = true;
					if (currFilter instanceof KnowledgeFileFilter) {
						KnowledgeFileFilter knowledgeFileFilter = (KnowledgeFileFilter) currFilter;
						if (knowledgeFileFilter.getIncludeDirPatterns() != null
								&& knowledgeFileFilter.getIncludeDirPatterns().length > 0) {
							useFileFilterForDirectoriesTmp = false;
						}

					}
				}

				// Children are one level deeper; the comparison with subdirsScanLevel uses this
				// raised value.
				subDirLevel++;
				// Counts forced attribute resets within this directory only.
				int forceCount = 0;
				for (int i = 0; i < files.length && isCancel() == false; i++) {

					File file = files[i];

					String path = relativePath + file.getName();

					if (file.isDirectory()) {
						long start = System.currentTimeMillis();
						if (debug == true && log.isDebugEnabled() == true) {
							log.debug("Start sync directory " + file + " , lastUpdate=" + new Date(file.lastModified())
									+ " , suDirectory=" + subDirLevel);
						}
						boolean ignore = true;
						// Recursion needs a depth below the limit and, when directories are
						// filtered, acceptance by the filter; otherwise the directory is counted
						// as ignored.
						if (subDirLevel < subdirsScanLevel && (useFileFilterForDirectories == false
								|| (currFilter == null || currFilter.accept(file) == true))) {
							SyncLogsDirectoryMeta dirctoryMeta = rootMeta.getFolderMeta(path);
							syncDir(dirctoryMeta, path + "/", file, subDirLevel, currFilter,
									useFileFilterForDirectoriesTmp);
							ignore = false;
							metrics.getSyncSummary().setWorkingDirectories(metrics.getSyncSummary().getWorkingDirectories() + 1);
						} else {
							metrics.getSyncSummary().setDirectoriesIgnore(metrics.getSyncSummary().getDirectoriesIgnore() + 1);
						}
						if (debug == true && log.isDebugEnabled() == true) {
							if (ignore == true) {
								log.debug("Ignore sync directory " + file);
							} else {
								log.debug("finish sync directory " + file + " in "
										+ (System.currentTimeMillis() - start));
							}
						}
					} else {
						long start = System.currentTimeMillis();
						if (debug == true && log.isDebugEnabled() == true) {
							log.debug("Start sync file " + file + " , lastUpdate=" + new Date(file.lastModified()));
						}
						boolean ignore = true;
						try {
							SyncLogsFileResult fileResult = null;
							// Simplifies to: no filter, or files are filtered here and the filter
							// accepts the file. With a filter present but file filtering off, the
							// file is ignored.
							if (currFilter == null || (useFileFilterForDirectoriesTmp == false
									|| currFilter.accept(file) == false) == false) {

								if (FORCE_LAST_FILE_UPDATE > forceCount) {
									forceCount++;
									if (file instanceof ZalmeRioFileWrapper) {
										((ZalmeRioFileWrapper) file).resetAttributes();
									}
								}

								SyncLogsFileMeta meta = rootMeta.getFileMeta(path);
								long startTime = System.currentTimeMillis();
								fileResult = syncFile(meta, path, file);
								if (MetricRecorder.isMetricEnabled() == true && metrics.accept(fileResult) == true) {
									Map<String, String> att = metrics.createAttributesForSyncLogsFileResult(fileResult);
									metrics.metricEvent("event.data-sync.file", "Sync File Event", att);
									metrics.metricInfo("process.time", startTime, System.currentTimeMillis() - startTime, att);
								}
								// With cleanMeta, the file's meta leaves rootMeta once synced, so
								// only the queued results carry it.
								if (cleanMeta == true) {
									rootMeta.removeFileMeta(path);
								}
								ignore = false;
							}else {
								metrics.getSyncSummary().setFilesIgnore(metrics.getSyncSummary().getFilesIgnore() + 1);
							}
							if (debug == true && log.isDebugEnabled() == true) {
								if (ignore == true) {
									log.debug("Ignore sync file " + file);
								} else {
									if (fileResult != null) {
										StringBuilder buffer = new StringBuilder();
										buffer.append("finish sync file ").append(file).append(" , type=")
												.append(fileResult.getType()).append(" , startPos=")
												.append(fileResult.getStartPos()).append(" , endPos=")
												.append(fileResult.getEndPos()).append(" , ");
										SyncLogsFileMeta meta = fileResult.getFileMeta();
										if (meta != null) {
											buffer.append("metaLastUpdate=").append(new Date(meta.getLastModified()))
													.append(" , metaLength=").append(meta.getLength())
													.append(" , metaReadPos=").append(meta.getReadPos())
													.append(" , metaBlocksLength=")
													.append(meta.getBlocks() == null ? 0 : meta.getBlocks().length)
													.append(" , metaChecksum=").append(meta.getChecksum());
										} else {
											buffer.append("meta is empty");
										}

										buffer.append(" , runningime=").append(System.currentTimeMillis() - start);
										log.debug(buffer.toString());
									} else {
										log.debug("finish sync file " + file + "  with no result in "
												+ (System.currentTimeMillis() - start));
									}
								}
							}
						} catch (TimeoutException timeExc) {
							log.error("Logs sync timeout when scan file " + file, timeExc);
							result.addError("Logs sync failed to scan file " + file + " from thr reason:"
									+ timeExc.getMessage());
							cancel = true;
						} catch (Exception e) {
							log.error("Logs sync failed to scan file " + file, e);
							result.addError(
									"Logs sync failed to scan file " + file + " from the reason:" + e.getMessage());
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Logs sync failed to scan dir " + directory, e);
			result.addError("Logs sync failed to scan dir " + directory + " from thre reason:" + e.getMessage());
		}

		return dirResult;
	}

	/**
	 * Compares a file with its stored meta and queues what changed; it returns the last result
	 * built, or null when canceled. The path is recorded as used first, so removal detection in
	 * run sees every file reached here, even unchanged ones.
	 */
	protected SyncLogsFileResult syncFile(SyncLogsFileMeta meta, String relativePath, File file) throws Exception {
		if (isCancel() == true) {
			return null;
		}
		SyncLogsFileResult fileResult = new SyncLogsFileResult();
		result.addUsedFile(relativePath);
		long length = file.length();
		long mod = file.lastModified();

		if (debug == true && log.isDebugEnabled() == true) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("sync file ").append(file).append(" , lastUpdate=").append(new Date(mod))
					.append(" , length=").append(length).append(" , ");
			if (meta != null) {
				buffer.append("metaLastUpdate=").append(new Date(meta.getLastModified())).append(" , metaLength=")
						.append(meta.getLength()).append(" , metaReadPos=").append(meta.getReadPos())
						.append(" , metaBlocksLength=").append(meta.getBlocks() == null ? 0 : meta.getBlocks().length)
						.append(" , metaChecksum=").append(meta.getChecksum());

			} else {
				buffer.append("meta is empty");
			}

			log.debug(buffer.toString());
		}

		// An unchanged file has the same length and modification time and has been read to its
		// end. It yields type 2 without queueing, unless a missing checksum, a trimmed path or
		// completion marking below applies.
		if (meta != null && meta.getLength() == length && meta.getLastModified() == mod
				&& meta.getLength() == meta.getReadPos()) {
			fileResult.setFileMeta(meta);
			fileResult.setType(2);
			metrics.getSyncSummary().setFilesNotChanged(metrics.getSyncSummary().getFilesNotChanged() + 1);
			if (this.request.getChecksumConfig() != null && meta.getChecksum() == null) {
				SyncLogsChecksumRunner runner = new SyncLogsChecksumRunner(this.request.getChecksumConfig());
				byte[] bytes = runner.doCheckSum(file, length);
				meta.setChecksum(bytes);
				fileResult.setType(7);
				addFileResult(fileResult);
			} else {
				// This covers files whose blocks init dropped: they are emitted again according to
				// cleanModeUpdate. Because of the else-if, completion marking is skipped for them
				// on this pass.
				if (cleanPathSet != null && meta.getBlocks() == null && length > 0
						&& cleanPathSet.contains(relativePath) == true) {
					if (cleanModeUpdate.equals("checksum") && this.request.getChecksumConfig() != null) {
						fileResult.setType(7);
						addFileResult(fileResult);
					} else if (cleanModeUpdate.equals("update")) {
						fileResult.setType(3);
						addFileResult(fileResult);
					}

				} else if (config.getMarkCompletedTime() >= 0) {
					if (meta.getState() != 8) {
						long lastUpdated = meta.getLastUpdated();
						if (lastUpdated > 0) {
							if (System.currentTimeMillis() - lastUpdated > config.getMarkCompletedTime()) {
								fileResult.setType(8);
								meta.setState(8);
								addFileResult(fileResult);
							}
						}
					}
				}
			}
			return fileResult;
		}

		// A changed file gets a fresh meta stamped with the current time as lastUpdated; its
		// blocks and read position are filled in below.
		SyncLogsFileMeta fileMeta = new SyncLogsFileMeta();
		fileMeta.setFilePath(relativePath);
		fileMeta.setFileName(file.getName());
		fileMeta.setLength(length);
		fileMeta.setLastModified(mod);
		fileMeta.setLastUpdated(System.currentTimeMillis());
		fileResult.setFileMeta(fileMeta);

		// Empty files are queued at once with empty data at 0..0, with no fingerprint blocks and
		// no checksum.
		if (length == 0) {
			fileResult.setData(new byte[0]);
			fileResult.setStartPos(0);
			fileResult.setEndPos(0);
			fileMeta.setReadPos(0);
			addFileResult(fileResult);
			return fileResult;
		}

		// A file with no meta, or one that shrank, is treated as new. Its fingerprint is taken
		// from the current content, and the old read position is not carried over.
		if (meta == null || length < meta.getLength()) {
			BlockInfo[] blocks = getBlocks0(file, 0, fileMeta.getLength(), request.getMetaBlockSize());
			fileMeta.setBlocks(blocks);
			fileResult.setType(1);
			metrics.getSyncSummary().setFilesNew(metrics.getSyncSummary().getFilesNew() + 1);
		} else {
			// A file that grew or was touched is checked with its stored head and tail blocks
			// re-read at the same offsets and compared byte by byte. If they match, the old read
			// position is kept and only the appended part is read (type 3); otherwise the file is
			// treated as new.
			fileResult.setType(1);
			BlockInfo[] metaBlocks = meta.getBlocks();
			boolean metaEquals = false;
			if (metaBlocks != null && metaBlocks.length > 0) {
				// The end of the last stored block sets the fingerprint range. Stored blocks at 0
				// and 12288, each 4096 bytes long, give an end of 16384, and getBlocks0 then reads
				// at the same two offsets.
				long end = metaBlocks[metaBlocks.length - 1].getPoint()
						+ metaBlocks[metaBlocks.length - 1].getBytes().length;

				BlockInfo[] blocks = getBlocks0(file, 0, end, metaBlocks[0].getBytes().length);

				metaEquals = true;
				for (int i = 0; i < blocks.length; i++) {
					BlockInfo blockInfo = blocks[i];
					if (blockInfo.getPoint() != metaBlocks[i].getPoint()
							|| blockInfo.getBytes().length != metaBlocks[i].getBytes().length) {
						metaEquals = false;
						break;
					} else {
						for (int j = 0; j < blockInfo.getBytes().length; j++) {
							if (blockInfo.getBytes()[j] != metaBlocks[i].getBytes()[j]) {
								metaEquals = false;
								break;
							}
						}
					}
				}
			}
			if (metaEquals == true) {
				fileMeta.setBlocks(meta.getBlocks());
				fileMeta.setReadPos(meta.getReadPos());
				fileResult.setType(3);
				
				metrics.getSyncSummary().setFilesUpdate(metrics.getSyncSummary().getFilesUpdate() + 1);
			} else {
				BlockInfo[] blocks = getBlocks0(file, 0, fileMeta.getLength(), request.getMetaBlockSize());
				fileMeta.setBlocks(blocks);
				
				metrics.getSyncSummary().setFilesNew(metrics.getSyncSummary().getFilesNew() + 1);
			}
		}
		if(debug == true && log.isDebugEnabled() == true && fileResult.getType() == 1) {
			log.debug("new sync log file " + file);
		}

		SyncLogsChecksumRunner checksumRunner = null;

		if (this.request.getChecksumConfig() != null) {
			checksumRunner = new SyncLogsChecksumRunner(this.request.getChecksumConfig());
		}

		// Reads in chunks of at most readChunkSize bytes from the read position. For a 2.5 MiB
		// file read from 0 with 1 MiB chunks, the loop queues [0,1M) and [1M,2M), and the tail
		// [2M,2.5M) is read after the loop.
		long read = readChunkSize;
		long start = fileMeta.getReadPos();
		if (start == -1) {
			start = 0;
		}

		boolean rerunChecksum = start > 0;

		long end = length - start < read ? start + (length - start) : start + read;
		while (end < length && isCancel() == false) {
			long startTime = System.currentTimeMillis();
			this.readData(fileResult, file, start, end);
			if (MetricRecorder.isMetricEnabled() == true && metrics.accept(fileResult) == true) {
				long readBytes = 0;
				if(fileResult.getData() != null) {
					readBytes = fileResult.getData().length;
				}
				Map<String, String> att = metrics.createAttributesForSyncLogsFileResult(fileResult);
				metrics.metricEvent("event.data-sync.file", "IO File Event", att);
				metrics.metricInfo("system.io.bytes.read", startTime, readBytes, att);
				metrics.metricInfo("system.io.read.cpu.time", startTime, System.currentTimeMillis() - startTime, att);
			}
			// Failure info is updated after every read, so a successful read clears an earlier
			// read failure.
			updateFailureInfo(fileResult, fileMeta, meta);

			// The read position advances only for a result that changed and is queued, so a failed
			// chunk is read again on the next run.
			if (fileResult.isChanged() == true) {
				fileMeta.setReadPos(end);
				long s = System.currentTimeMillis();
				addFileResult(fileResult);
				if (MetricRecorder.isMetricEnabled() == true) {
					long diff = System.currentTimeMillis() - s;
					if (diff > 10 && metrics.accept(fileResult) == true) {
						Map<String, String> att = metrics.createAttributesForSyncLogsFileResult(fileResult);
						metrics.metricInfo("queue.wait.time", startTime, diff, att);
					}
				}
			}

			// A result asking to stop ends the file here, skipping the checksum and completion
			// results below.
			if (fileResult.shouldStop() == true) {
				return fileResult;
			}

			start = end;
			end = length - start < read ? start + (length - start) : start + read;
			// The previous result object belongs to the queue now, so each further chunk gets a
			// new type 3 result that shares the same meta.
			if (end != start) {
				fileResult = new SyncLogsFileResult();
				fileResult.setFileMeta(fileMeta);
				fileResult.setType(3);
			}

		}
		if (isCancel() == true) {
			return null;
		}
		if (end - start > 0) {
			long startTime = System.currentTimeMillis();
			this.readData(fileResult, file, start, end);
			if (MetricRecorder.isMetricEnabled() == true && metrics.accept(fileResult) == true) {
				long readBytes = 0;
				if(fileResult.getData() != null) {
					readBytes = fileResult.getData().length;
				}
				Map<String, String> att = metrics.createAttributesForSyncLogsFileResult(fileResult);
				metrics.metricEvent("event.data-sync.file", "IO File Event", att);
				metrics.metricInfo("system.io.bytes.read", startTime, readBytes, att);
				metrics.metricInfo("system.io.read.cpu.time", startTime, System.currentTimeMillis() - startTime, att);
			}
			updateFailureInfo(fileResult, fileMeta, meta);

			if (fileResult.isChanged() == true) {
				fileMeta.setReadPos(end);
				addFileResult(fileResult);
			}

		}
		if (isCancel() == true) {
			return null;
		}
		// The checksum over the whole length is computed only after all chunks are queued.
		if (checksumRunner != null) {
			fileResult = new SyncLogsFileResult();
			fileResult.setFileMeta(fileMeta);
			byte[] bytes = checksumRunner.doCheckSum(file, length);
			fileMeta.setChecksum(bytes);
			fileResult.setType(7);
			addFileResult(fileResult);
		}

		// A markCompletedTime of 0 marks the file complete right after it is read.
		if (config.getMarkCompletedTime() == 0) {
			fileResult = new SyncLogsFileResult();
			fileResult.setFileMeta(fileMeta);
			fileResult.setType(8);
			addFileResult(fileResult);
		}

		return fileResult;
	}

	/**
	 * On a read error, failure info is copied from the stored meta so counts build up across runs.
	 * A fresh read-type record is started when none exists, and the count goes up by one. On
	 * success, only read-type failure info is cleared.
	 */
	protected void updateFailureInfo(SyncLogsFileResult fileResult, SyncLogsFileMeta fileMeta, SyncLogsFileMeta meta) {
		if (fileResult.isError() == true) {
			if (meta != null) {
				fileMeta.setFailureInfo(meta.getFailureInfo());
			}
			if (fileMeta.getFailureInfo() == null || fileMeta.getFailureInfo().isReadType() == false) {
				fileMeta.setFailureInfo(new SyncLogsMetaFailureInfo());
			}
			fileMeta.getFailureInfo().increaseError();
		} else {
			if (fileMeta.getFailureInfo() != null && fileMeta.getFailureInfo().isReadType() == true) {
				fileMeta.setFailureInfo(null);
			}
		}
	}

	protected void addFileResult(SyncLogsFileResult fileResult) throws TimeoutException {
		addFileResult(fileResult, false);
	}
	
	/**
	 * Hands the result to the shared runner result, which may throw TimeoutException; syncDir's
	 * handler turns that into cancellation.
	 */
	protected void addFileResult(SyncLogsFileResult fileResult, boolean useSerialId) throws TimeoutException {
		result.addFileResult(fileResult, useSerialId);
	}
	
	/**
	 * Reads exactly end minus start bytes with a single read call. If fewer bytes come back, the
	 * result is left without data and without an error. On an exception, it becomes type 5 with an
	 * error message.
	 */
	protected void readData(SyncLogsFileResult fileResult, File file, long start, long end) {
		try (RandomAccessFile racf = new RandomAccessFile(file, "r")) {
			byte[] bytes = new byte[(int) (end - start)];
			racf.seek(start);
			int read = racf.read(bytes);
			if (read == end - start) {
				fileResult.setData(bytes);
				fileResult.setStartPos(start);
				fileResult.setEndPos(end);
			}
		} catch (Exception e) {
			log.error("Failed to read data for file " + file + " , start = " + start + " , end = " + end, e);
			fileResult.setType(5);
			fileResult.setError("Failed to read data for file " + file + " , start = " + start + " , end = " + end
					+ " ,cause: " + e.getMessage());
		}
	}

	/**
	 * Returns head and tail fingerprints, or null if reading fails; -1 for start or end means the
	 * file's start or length. For end 10000 and block size 4096, 10000 is over 8192, so it reads
	 * [0,4096) and [5904,10000). An end of 8192 gives one 8192-byte block.
	 */
	protected BlockInfo[] getBlocks0(File file, long start, long end, int metaDataBlockSize) {
		BlockInfo[] result = null;
		try (RandomAccessFile racf = new RandomAccessFile(file, "r")) {
			if (start == -1) {
				start = 0;
			}
			if (end == -1) {
				end = file.length();
			}

			if (end > metaDataBlockSize * 2) {
				result = new BlockInfo[2];
				byte[] bytes = new byte[metaDataBlockSize];
				racf.seek(start);
				racf.read(bytes);

				// The head block is always recorded at point 0, which matches the start of 0 that
				// every caller passes.
				result[0] = new BlockInfo(0, bytes);

				long p = end - metaDataBlockSize;
				racf.seek(p);
				bytes = new byte[metaDataBlockSize];
				racf.read(bytes);
				result[1] = new BlockInfo(p, bytes);
			} else {
				result = new BlockInfo[1];
				byte[] bytes = new byte[(int) (end - start)];
				racf.seek(start);
				racf.read(bytes);
				result[0] = new BlockInfo(0, bytes);
			}

		} catch (Exception e) {
			log.error("Failed to read block info", e);
		}
		return result;

	}

	public String getDirectoryRunnerKey() {
		return this.key;
	}

	/**
	 * Serializes rootMeta to key.ser in the cache directory, creating the directory if needed.
	 * Nothing is saved without a cache directory or a meta, and write failures are only logged.
	 */
	public void saveMeta() {

		if (this.cacheDirectory == null || rootMeta == null) {
			return;
		}

		if (this.cacheDirectory.exists() == false) {
			if (this.cacheDirectory.mkdirs() == false) {
				log.error("Unable create directory for " + this.cacheDirectory);
				return;
			}
		}
		File metaFile = new File(this.cacheDirectory, this.getDirectoryRunnerKey() + ".ser");

		try {
			FileUtil.writeToSerializedFile(metaFile.getAbsolutePath(), rootMeta, true, true);
		} catch (Exception e) {
			log.error("Failed to save sync logs meta to file " + metaFile, e);
		}
	}

	/**
	 * Writes a semicolon-separated report, sorted by path. Each row has a date, the path, the
	 * checksum error count from rootMeta and the hex checksum, or "-" when there is none. An empty
	 * files map writes no file.
	 */
	public void saveChecksum() {
		if (this.cacheDirectory == null || rootMeta == null) {
			return;
		}

		if (this.cacheDirectory.exists() == false) {
			if (this.cacheDirectory.mkdirs() == false) {
				log.error("Unable create directory for " + this.cacheDirectory);
				return;
			}
		}
		HashMap<String, SyncLogsFileMeta> map = rootMeta.getFilesMap();
		if (map == null || map.isEmpty() == true) {
			return;
		}
		Set<String> set = map.keySet();
		List<String> list = new ArrayList<String>(set);

		Collections.sort(list);

		File checksumFile = new File(this.cacheDirectory, this.getDirectoryRunnerKey() + "_checksum.txt");
		try (FileOutputStream fos = new FileOutputStream(checksumFile);
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(fos))) {
			long time = System.currentTimeMillis();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String globalTimeFormat = format.format(new Date(time));

			writer.println("Date ; Path ; Retry Attempts ; Checksum");
			for (String key : list) {
				int errors = rootMeta.getChecksumErrors(key);

				SyncLogsFileMeta meta = rootMeta.getFileMeta(key);
				String checksum = meta != null && meta.getChecksum() != null ? ZalmerioUtil.bytesToHex(meta.getChecksum())
						: "-";

				// The file's own time is used only when enabled and known, meaning not -1;
				// otherwise every row gets the time the report was written.
				String timeFormat = CHECKSUM_WRITE_META_TIME && meta != null && meta.getLastModified() != -1
						? format.format(new Date(meta.getLastModified()))
						: globalTimeFormat;

				writer.println(timeFormat + " ; " + key + ";" + errors + ";" + checksum);
			}

		} catch (Exception e) {
			log.error("Failed to save sync logs checksum to file " + checksumFile, e);
		}
	}

	/**
	 * Returns null when there is no cache directory or when the config or the request asks for a
	 * full sync, which makes init keep the request's meta. It tries key.ser, then key.ser.tmp, and
	 * returns null if both fail.
	 */
	public SyncLogsRootDiretoryMeta loadMeta() {
		if (this.cacheDirectory == null) {
			return null;
		}

		if ((this.config != null && this.config.isFullSync() == true)
				|| (this.request != null && this.request.isFullSync() == true)) {
			return null;
		}

		File metaFile = new File(this.cacheDirectory, this.getDirectoryRunnerKey() + ".ser");
		SyncLogsRootDiretoryMeta meta = null;
		try {
			meta = (SyncLogsRootDiretoryMeta) FileUtil.readFromSerializedFile(metaFile.getAbsolutePath(), true);
		} catch (Exception e) {
			log.error("Failed to load sync logs meta to file " + metaFile, e);
		}

		if (meta == null) {
			metaFile = new File(this.cacheDirectory, this.getDirectoryRunnerKey() + ".ser.tmp");
			try {
				meta = (SyncLogsRootDiretoryMeta) FileUtil.readFromSerializedFile(metaFile.getAbsolutePath(), true);
			} catch (Exception e) {
				log.error("Failed to load sync logs meta to file " + metaFile, e);
			}
		}
		return meta;
	}

	public SyncLogsMetric getMetrics() {
		return metrics;
	}

	public void setMetrics(SyncLogsMetric metrics) {
		this.metrics = metrics;
	}
	
	/**
	 * The built metric is initialized before use; init calls this after the key and root meta are
	 * set.
	 */
	protected SyncLogsMetric createMetric() {
		return this.createMetricBuilder().build().init();
	}
	
	protected SyncLogsMetric.SyncLogsMetricBuilder createMetricBuilder() {
		return SyncLogsMetric.builder()
				.directoryRunner(this);
	}
}
