/*
 * Serializable per-root sync state: file and folder metadata maps keyed by path, a per-path
 * checksum failure counter, three timestamps that start at -1 and a sync version that starts at 0.
 * Every map starts null and the mutators create it on first use. Because of that, the lookup
 * methods return null or 0 instead of failing when nothing has been recorded yet.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;
import java.util.HashMap;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SyncLogsRootDiretoryMeta implements Serializable {

	private static final long serialVersionUID = 918704000784916709L;

	protected long syncVersion = 0;
	
	protected long timestamp = -1;
	protected long checksumTimestamp = -1;
	protected long filesCreatedTimestamp = -1;
	
	protected HashMap<String, SyncLogsFileMeta> filesMap = null;
	protected HashMap<String, SyncLogsDirectoryMeta> foldersMap = null;
	
	protected HashMap<String, Integer> checksumErrors = null;
	
	protected SyncLogsMetaFailureInfo failureInfo = null;

	public SyncLogsFileMeta getFileMeta(String path) {
		return filesMap == null ? null : filesMap.get(path);
	}
	
	public SyncLogsDirectoryMeta getFolderMeta(String path) {
		return foldersMap == null ? null : foldersMap.get(path);
	}
	
	/**
	 * Keys the entry by the meta's own file path, so adding a second meta with the same path
	 * replaces the first; meta must not be null.
	 */
	public void addFileMeta(SyncLogsFileMeta meta) {
		if (filesMap == null) {
			filesMap = new HashMap<String, SyncLogsFileMeta>();
		}
		
		String path = meta.getFilePath();
		
		filesMap.put(path, meta);
	}
	
	public void removeFileMeta(String path) {
		if (filesMap != null) {
			filesMap.remove(path);
		}
	}
	
	/**
	 * Counts failures per path: the first call stores 1 and each later call adds 1, so three calls
	 * leave 3 until removeChecksumError drops the whole entry.
	 */
	public void addChecksumError(String path) {
		if (checksumErrors == null) {
			checksumErrors = new HashMap<String, Integer>();
		}
		
		Integer prevVal = checksumErrors.get(path);
		Integer newVal = prevVal == null ? 1 : prevVal + 1;
		
		checksumErrors.put(path, newVal);
	}
	
	public void removeChecksumError(String path) {
		if (checksumErrors != null) {
			checksumErrors.remove(path);
		}
	}
	
	public int getChecksumErrors(String path) {
		if (checksumErrors != null) {
			Integer result = checksumErrors.get(path);
			return result == null ? 0 : result;
		}
		
		return 0;
	}
	
}
