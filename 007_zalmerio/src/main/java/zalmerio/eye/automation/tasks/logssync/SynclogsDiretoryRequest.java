/*
 * Serializable Lombok @Data bean that carries the settings for syncing one log directory: read
 * size, metadata block size, root metadata, directory, checksum and repository configurations,
 * remote account, reader options and sync mode flags.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

import lombok.Data;

@Data
public class SynclogsDiretoryRequest  implements Serializable{ 
 

	
	private static final long serialVersionUID = 9089369491411605025L;
	
	/**
	 * 1 * 1024 * 1024 = 1,048,576, the starting value of dataRead.
	 */
	public static final long DEFAULT_DATA_READ = 1 * 1024 * 1024;
	
	protected long dataRead = DEFAULT_DATA_READ;
	protected int metaBlockSize = 250;
	protected SyncLogsRootDiretoryMeta rootMeta;
	protected SyncLogsDirectoryConfiguration config = null;
	protected SyncLogsChecksumConfiguration checksumConfig = null;
	protected String remoteAccountId = null;
	protected String remoteAccountName = null;
	
	
	protected boolean multiReaders = false;
	/**
	 * These four start at -1 rather than a real count or size.
	 */
	protected int numberOfReaders = -1;
	protected int dataBlocksSize = -1;
	protected long maxQueueSize = -1;
	protected long throughputTimeCheck = -1;
	protected boolean fullSync = false;
	protected boolean upstream = false;
	protected SyncLogsRepositoryConfiguration targetRepositoryConfig = null;
	
	
}
