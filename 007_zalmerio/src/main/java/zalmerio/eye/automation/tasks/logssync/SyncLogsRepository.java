/*
 * Writes chunks of synced log files into a local directory tree, keeping one RandomAccessFile open
 * across calls for the same file. init resolves the root from the configuration and an optional
 * relativePath. It must run before any write, since a null rootDirectory makes paths resolve
 * against the working directory. writeFileResult switches files when the path changes, and close
 * releases the handle. Both set the written file's last-modified time to the source value.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.file.Path;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import zalmerio.eye.util.StringUtil;

@NoArgsConstructor
public class SyncLogsRepository {
	
	@Getter
	@Setter
	protected SyncLogsRepositoryConfiguration config = null;
	
	@Getter
	@Setter
	protected File rootDirectory = null;
	
	protected String currentName = null;
	protected long currentLength = -1;
	protected RandomAccessFile racf = null;
	protected long currentTimestamp = -1;
	protected File currentFile = null;
	
	@Getter
	@Setter
	protected String relativePath = null;
	
	/**
	 * Clearing rootDirectory forces init to resolve it again, for example after the configuration
	 * or relativePath changed.
	 */
	public void reinit() throws Exception {
		rootDirectory = null;
		init();
	}
	
	/**
	 * The base repository directory must already exist; only the relativePath subfolder is created
	 * on demand.
	 */
	public void init() throws Exception {
		if(rootDirectory == null) {
			rootDirectory = new File(config.getRepositoryDirectory()).getAbsoluteFile();
			if(!rootDirectory.exists()) {
				throw new FileNotFoundException("Repository directory does not exist " + rootDirectory);
			}
			if(StringUtil.isNotEmpty(relativePath)) {
				rootDirectory = new File(rootDirectory, relativePath);
				if(!rootDirectory.exists()) {
					if(!rootDirectory.mkdirs()) {
						throw new FileNotFoundException("Unable to create repository directory " + rootDirectory);
					}
				}
			}	
		}	
	}
	
	public File getRepositoryFilePath(SyncLogsFileMeta meta) {
		if(meta == null) {
			return null;
		}
		String name = meta.getFilePath();
		if(StringUtil.isNotEmpty(name)) {
			File f = new File(rootDirectory, name);
			if(isInsideRoot(f)) {
				return f;
			}
		} 
		return null;
	}
	
	/**
	 * Normalizing removes . and .. segments before the prefix test. With root /repo, the name
	 * a/../../etc resolves to /etc and is rejected. Path.startsWith compares whole segments, so
	 * /repo2 also counts as outside.
	 */
	private boolean isInsideRoot(File f) {
		File base = rootDirectory != null ? rootDirectory : new File("");
		Path root = base.toPath().toAbsolutePath().normalize();
		return f.toPath().toAbsolutePath().normalize().startsWith(root);
	}
	
	/**
	 * Returns the File only when this call opened a new file. Further chunks for the same path
	 * return null.
	 */
	public File writeFileResult(SyncLogsFileResult fileResult) throws Exception {
		SyncLogsFileMeta meta = fileResult.getFileMeta();
		if(meta == null) {
			return null;
		}
		String name = meta.getFilePath();
		File result = null;
		if(racf == null || !name.equals(currentName)) {
			File f = new File(rootDirectory, name);
			if(!isInsideRoot(f)) {
				throw new FileNotFoundException("Result path " + name + " is outside repository directory " + rootDirectory);
			}
			result = f;
			File parent = f.getParentFile();
			if(!parent.exists()) {
				if(!parent.mkdirs()) {
					throw new FileNotFoundException("Unable to create directory " + parent + " for result " + name);
				}
			}
			if(racf != null) {
				try {
					racf.close();
				} catch (Exception e) {}
				// The source timestamp is applied after closing, once no more writes go through
				// that handle.
				if(currentFile != null && currentTimestamp > 0) {
					currentFile.setLastModified(currentTimestamp);
				}
			}
			
			racf =null;
			racf = new RandomAccessFile(f,"rw");
			// currentLength is the file size at opening and is not updated by later writes.
			currentLength = racf.length();
			currentFile = f;
			currentName = name;
			currentTimestamp = -1;
		}
		if(racf != null && fileResult.getData() != null) {
			try {
				// Existing content from startPos onward is cut off first. For example, a 1000-byte
				// file with startPos 400 is truncated to 400 bytes before the new data is written
				// at 400.
				if(currentLength > 0 && currentLength > fileResult.getStartPos() ) {
					racf.setLength(fileResult.getStartPos());
				}
				racf.seek(fileResult.getStartPos());
				racf.write(fileResult.getData());
				currentTimestamp = meta.getLastModified();
			} catch (Exception e) {
				if(racf != null) {
					try {
						racf.close();
					} catch (Exception e1) {}
					throw e;
				}
			}
		}
		return result;
	}
	
	/**
	 * After this the handle and current name are cleared, so the next writeFileResult reopens its
	 * file, and a second close does nothing further.
	 */
	public void close() {
		try {
			if(racf != null) {
				racf.close();
			}
		} catch (Exception e) {}
		
		if(currentFile != null && currentTimestamp > 0) {
			currentFile.setLastModified(currentTimestamp);
		}
		racf = null;
		currentName = null;
		currentFile = null;
		currentTimestamp = -1;
	}
	
}
