/*
 * Lists files and root directories for a file browser, either on the local file system or through
 * the remote media held by SysFilesRendererHelper, and converts entries to FileInfo. isLocal,
 * driven by the helper's SSH, HDFS and external flags, picks the branch in most methods and
 * decides path normalization: remote paths use forward slashes and lose a trailing slash, while a
 * bare local drive letter gains one. Local listings pass through a security filter built from the
 * caller's filter and user context. Both branches honour directoryOnly and sort with
 * FilesInfoComparator.
 */
package zalmerio.middleware.bl.manager.administration.comps.filebrowse;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import zalmerio.config.Configuration;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.auth.AuthenticationMedia;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.security.ResourcesSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.tree.SysFilesRendererHelper;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.exceptions.MiddlewareNotDirectoryException;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers.DirsRootsFirstComparator;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers.FilesInfoComparator;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.FileInfo;

public class FileBrowseHandler {

	/**
	 * Shared static comparator that orders the local roots in getRootDirs.
	 */
	public static DirsRootsFirstComparator rootsComp = new DirsRootsFirstComparator();

	protected SysFilesRendererHelper helper;
	
	protected FileFilter fileFilter;
	
	protected FileFilter internalFileFilter;

	@Setter @Getter
	protected boolean directoryOnly = false;

	public FileBrowseHandler(UserContext userContext, FileFilter fileFilter){
		this.fileFilter = fileFilter;
		
		helper = new SysFilesRendererHelper();
		
		// Local listings use this wrapped filter rather than fileFilter directly; a null result
		// means listing without a filter.
		internalFileFilter = ResourcesSecurityManager.getInstance().createFilefilter(fileFilter, userContext);
	}

	public void setAccountId(String accountId) {
		helper.setAccountId(accountId);
	}


	public boolean isLocal(){
		// Local only when none of the three remote flags is set.
		return !helper.isUseSsh() && !helper.isUseHdfs() && !helper.isUseExternal();
	}

	
	public List<FileInfo> getFileList(String filePath, HashMap fileTypes) throws Exception{
		List<FileInfo> result = new ArrayList<FileInfo>();
		
		// For example, remote "/home/u/" becomes "/home/u" and local "C:" becomes "C:/".
		filePath = validatePath(filePath);

		if(isLocal()){
			// createFileFromPath also expands environment variables and validates again; a second
			// pass leaves "C:/" or "/home/u" unchanged.
			File tmpFile = createFileFromPath(filePath);
			
			File f = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(tmpFile);

			// listFiles returns null when the path is not a directory or cannot be read, hence the
			// check below.
			File[] filesList = internalFileFilter == null ? f.listFiles() : f.listFiles(internalFileFilter);

			if(filesList != null){
				for(File file : filesList){
					if(!isDirectoryOnly() || file.isDirectory()){
						FileInfo info = convertFile(file);
						if(info != null){
							result.add(info);
						}
					}
				}
			}

		} else{
			createFileFromPath(filePath);
			
			XFileInfo[] filesInfoList = helper.getFileList(filePath, fileTypes);

			// Remote entries are sorted with the helper's comparator here, and the whole result is
			// sorted again below.
			if(filesInfoList != null && filesInfoList.length > 1){
				Arrays.sort(filesInfoList, helper.sshComp);
			}

			if(filesInfoList != null){
				for (XFileInfo xFile : filesInfoList) {
					if(!isDirectoryOnly() || xFile.isDirectory()){
						FileInfo info = convertFile(xFile);
						result.add(info);
					}
				}				
			}
		}

		// Sorting is skipped for zero or one entry.
		if(result.size() > 1){
			FilesInfoComparator comp =  new FilesInfoComparator();
			result.sort(comp);
		}
					
		
		return result;		
	}
	
	/**
	 * Removes the trailing "/" of a remote path and appends "/" to a bare Windows drive letter.
	 */
	private String validatePath(String filePath){
		// Remote: the length check keeps the root "/" intact, while "/data/" becomes "/data".
		// Local: "D:" becomes "D:/" so the drive root is meant, not the drive's current directory.
		if(!isLocal() && filePath != null && filePath.length() > 1 && (filePath.lastIndexOf("/") == filePath.length() - 1) ){
			filePath = filePath.substring(0, filePath.length() - 1);
		} else if(isLocal() && filePath != null && filePath.length() == 2 && filePath.endsWith(":")){
			filePath = filePath + "/";
		}
		return filePath;
	}
	

	public List<String> getRootDirs(String selectedId) throws Exception {

		List<String> rootDirs = new ArrayList<String>();

		if(!isLocal()){
			// A remote id starting with a slash or backslash is taken as the root, e.g. "\srv\x"
			// becomes "/srv/x".
			if(selectedId != null && (selectedId.indexOf("\\") == 0 || selectedId.indexOf("/") == 0) ){
				selectedId = selectedId.replaceAll("\\\\", "/");
				rootDirs.add(selectedId);
			}
			else{
				selectedId = helper.isUseSsh() ? helper.getSshMedia().getHomeDir() : (helper.isUseHdfs() ? helper.getHdfsMedia().getHomeDir() : helper.getRemoteMedia().getHomeDir());
				rootDirs.add("/");
				// Otherwise "/" is the root and must verify as a directory, or this throws.
				verifyPath("/", true);
			}
		} else{
			List<File> list = new ArrayList<File>();

			File[] rootDirList= File.listRoots();
			
			// Comma-separated extra roots from configuration; the empty default adds none, and
			// rootsComp later decides their position.
			String networkPaths = Configuration.getInstance().getPropertiesManager().getProperty("windows.network.paths", "");
			if(!networkPaths.isEmpty()){
				for(String networkPath : networkPaths.split(","))
					list.add(new File(networkPath));				
			}
			
			for(File file : rootDirList){
				String driver =file.getAbsolutePath(); 
				// Floppy drives A: and B: are left out.
				if(!driver.equals("A:\\") && !driver.equals("B:\\")){
					list.add(file);					
				}
			}
			
			File[] sortedRootDirs = list.toArray(new File[0]);
			Arrays.sort(sortedRootDirs, rootsComp);
			for(int i=0; i<sortedRootDirs.length; i++){
				String driver = sortedRootDirs[i].getAbsolutePath();
				driver = driver.replaceAll("\\\\", "/");
				// Backslashes become slashes, e.g. "C:\" becomes "C:/".
				rootDirs.add(i, driver);
			}
		}

		return rootDirs;
	}
	
	
	public FileInfo convertFile(File file){
		FileInfo result = convertFileBasic(file);
		
		// convertFileBasic always sets directory to false; the real flag, size and modification
		// time are filled in here.
		result.setDirectory(file.isDirectory());
		result.setSize(file.length());
	    result.setLastModified(file.lastModified());
	    return result;
	}
	

	public FileInfo convertFileBasic(File file){
		// Both id and path start as the raw path, but only path is normalized for remote media.
		String id = file.getPath();
		String name = file.getName();
		String path = file.getPath();
		
		if(!isLocal()){
			path = path.replaceAll("\\\\", "/");
			name = name.replaceAll("\\\\", "/");
		}
		// E.g. local root "C:\" has an empty name, so name becomes "C:\" and the trim below makes
		// it "C:".
		if(name.isEmpty()){
			//roots have no name, use the path instead
			name = path;
		}
		
		if(name.length() > 1 && (name.endsWith("/") || name.endsWith("\\"))){
			name = name.substring(0, name.length() -1);
		}
		
		return new FileInfo(id, name, path, false);
	}

	private FileInfo convertFile(XFileInfo xFile) {
		String path = getPath(xFile);
		return new FileInfo(path, getFileNameFromPath(path), path, xFile.getLastUpdate(), xFile.getSize(), xFile.isDirectory());
	}
	
	protected String getPath(XFileInfo xFile){
		String directory = xFile.getDirectory();
		StringBuilder builder = new StringBuilder();
		// E.g. directory "/data" and name "a.txt" give "/data/a.txt"; "/" gives "/a.txt"; an empty
		// directory gives "a.txt".
		if(directory != null && !directory.isEmpty()){
			builder.append(directory);	
			if(!directory.endsWith("/")){
				builder.append("/");
			}
		}
		
		builder.append(xFile.getName());

		return builder.toString();
	}
	
	protected void verifyLocalAuthPath(File file) throws Exception{
		AuthenticationMedia authMedia = helper.getAuthMedia();
		
		if(authMedia != null){
			boolean forceNetUse = WinAuthenticationMedia.isForceNetUse(file.getAbsolutePath());
			// Connects only when net use is forced for the path or the file is not visible. If
			// connect fails with a null message, nothing is thrown here and verifyPath's existence
			// check reports the failure instead.
			if(forceNetUse || !file.exists()){
				String error = null;
				try {
					authMedia.setPath(file.getAbsolutePath());
					boolean connected = authMedia.connect();
					if(!connected){
						error = authMedia.getLastErrorMessage();
						if(error != null && !error.isEmpty()){
							// Multi-line error text is flattened to one line for the exception
							// message.
							error = error.replaceAll("[\\r\\n]+", " ");
						}
					}
				} catch (Exception e) {
					throw new MiddlewareIllegalArgumentException("Cannot access path using account " + helper.getAuthAccount().getAccountName(), e);
				}
				
				if(error != null){
					throw new MiddlewareIllegalArgumentException(error);
				}
			}
		}
	}
	

	public boolean verifyPath(String path, boolean checkForDirectory) throws Exception{
		File file = createFileFromPath(path);
		
		if(!isLocal()){
			if(!helper.verifyRemotePath(path, checkForDirectory)){
				String message = helper.getMessage();
				if(message != null && !message.isEmpty()) {
					// This text is mapped to MiddlewareNotDirectoryException so
					// isDirectoryWithVerify can return false.
					if(message.contains("Invalid directory")) {
						throw new MiddlewareNotDirectoryException("Invalid path " + path);
					}
					throw new MiddlewareIllegalArgumentException(message);					
				}
				throw new MiddlewareIllegalArgumentException("Invalid path " + path);
			}
		} else{
			// Authenticating first lets a network share become reachable before the existence
			// check.
			verifyLocalAuthPath(file);
			if(!file.exists()){
				throw new MiddlewareIllegalArgumentException("Cannot access " + path + ": No such file or directory");
			}
			
			if(checkForDirectory && !file.isDirectory()){
				throw new MiddlewareNotDirectoryException("Invalid directory " + path);		
			}
		}

		return true;
	}

	
	/**
	 * Only the not-a-directory case returns false; missing or inaccessible paths still throw.
	 */
	public boolean isDirectoryWithVerify(String path) throws Exception{
		try{
			verifyPath(path, true);
			return true;
		} catch(MiddlewareNotDirectoryException e) {
			return false;
		}
	}
	

	public FileInfo createDirectoryInfo(String path) throws Exception{
		File file = createFileFromPath(path);

		FileInfo info = convertFile(file);
		// Marked as a directory whatever the file system reports, even for a path that does not
		// exist.
		info.setDirectory(true);
		return info;
	}
	

	protected File createFileFromPath(String path){
		String tmpPath = ZalmerioUtil.replaceWithEnvVariables(path);
		tmpPath = validatePath(tmpPath);
		return new File(tmpPath);
	}
	

	public FileInfo[] createDirectoriesToRoot(String path){
		File file = createFileFromPath(path);

		LinkedList<FileInfo> list = new LinkedList<FileInfo>();
		
		// Starting at the parent leaves the path itself out; addFirst puts the root first, e.g.
		// "/a/b/c" gives "/", "/a", "/a/b".
		file = file.getParentFile();
		
		while(file != null){
			FileInfo info = convertFile(file);
			info.setDirectory(true);
			list.addFirst(info);
			file = file.getParentFile();
		}
		
		return list.toArray(new FileInfo[0]);
	}
	
	public String getFileNameFromPath(String path){
		//drop the trailing separator
		
		if((path.length() > 1 && path.endsWith("/")) || path.endsWith("\\")){
			path = path.substring(0, path.length() - 1);
		} else if(path.length() == 1 && path.endsWith("/")){
			return path;
		}
	
		int slash;
		if(!isLocal()){
			slash  = path.lastIndexOf("/");
		} else{
			slash  = Math.max(path.lastIndexOf("\\"), path.lastIndexOf("/"));
		}
		if(slash != -1){
			path = path.substring(slash+1);
		}
		
		return path;
	}
	

	public File getFileFromPath(String path){
		path = updatePath(path);
		
		File f = new File(path);
	
		if(isLocal()){
			// Local paths are resolved against the working directory; remote ones are kept as
			// given.
			f = f.getAbsoluteFile();
		}
		return f;
	}
	
	public String updatePath(String path){
		if(!isLocal() && path != null){
			//remote paths use forward slashes
			path = path.replaceAll("\\\\", "/");
		}
		
		return path;
	}
	
	public boolean isExternalMedia(){
		return (!isLocal() && helper!=null && helper.isUseExternal());
	}
}
