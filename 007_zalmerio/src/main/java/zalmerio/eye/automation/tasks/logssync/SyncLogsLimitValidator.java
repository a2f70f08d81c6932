/*
 * Caps how many files a root-directory meta may track, throwing LimitExceededException from
 * validate once its files map exceeds the limit.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.util.HashMap;

import zalmerio.config.Configuration;

class SyncLogsLimitValidator {

	private SyncLogsRootDiretoryMeta meta;
	private long limit;

	SyncLogsLimitValidator(SyncLogsRootDiretoryMeta meta) {
		this.meta = meta;

		this.limit = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.rootDirMetaLimit.heuristic.totalFiles", -1);
		// A negative configured limit falls back to a heap-derived one, so an explicit 0 disables
		// the check.
		if (limit < 0) {
			long part = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.rootDirMetaLimit.heuristic.totalFiles.maxMemory.part", 4096);
			// Example: a 4 GiB max heap divided by the default 4096 allows 1048576 files.
			this.limit = Runtime.getRuntime().maxMemory() / part;
		}

	}

	public void validate() throws LimitExceededException {
		final HashMap<String,SyncLogsFileMeta> files = meta.getFilesMap();
		if (files != null && limit > 0 && files.size() > limit) {
			throw new LimitExceededException(limit, meta.getFilesMap().size());
		}

	}

}
