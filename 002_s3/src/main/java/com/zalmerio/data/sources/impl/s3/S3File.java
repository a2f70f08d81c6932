/*
 * Presents an S3 object as a java.io.File by splitting a slash-separated path into a bucket name
 * and a key with S3BucketMember, then rebuilding it as /bucket/key whenever a path is needed.
 * Existence, permissions, listing, creation, deletion, renaming and timestamps are handed to the
 * S3Media as that path string, so the media object holds all the remote behaviour. Length and
 * last-modified time can be cached through setters; -1 marks an uncached value and makes the
 * getters ask the media. Paths count as already absolute and canonical, so those methods return
 * this object or its path unchanged.
 */
package com.zalmerio.data.sources.impl.s3;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.ext.ExternalFile;

/**
 * S3 File class implementation (java.io.File)
 *
 */
public class S3File extends ExternalFile {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -7080008429322013835L;
	
	/**
	 * S3 Media
	 */
	protected S3Media media;
	
	/**
	 * Taken from S3BucketMember: one leading slash is dropped and the next slash separates bucket
	 * from key, e.g. "/logs/app/a.txt" gives bucket "logs" and key "app/a.txt".
	 */
	protected String bucketName;
	protected String key;
	
	/**
	 * -1 means not cached; length() and lastModified() then query the media instead.
	 */
	protected long length = -1;
	protected long lastModified = -1;
	protected boolean isDirectory = false;

	/**
	 * Constructor
	 * @param media S3 Media
	 * @param parent Parent
	 * @param child Child
	 */
	public S3File(S3Media media, String parent, String child) {
		super(media, parent, child);
		String path = child;
		// Joins parent and child with exactly one slash, e.g. parent "logs" and child "a.txt" give
		// "logs/a.txt"; a null or empty parent leaves the child as the whole path.
		if (parent != null && parent.length() > 0) {
			if (!parent.endsWith("/")) parent += "/";
			path = parent + child;
		}
		S3BucketMember bucketMember = new S3BucketMember(path);
		this.bucketName = bucketMember.getBucketName();
		this.key = bucketMember.getMemberKey();
		this.media = media;
	}

	/**
	 * Constructor
	 * @param media S3 Media
	 * @param pathname Path Name
	 */
	public S3File(S3Media media, String pathname) {
		super(media, pathname);
		S3BucketMember bucketMember = new S3BucketMember(pathname);
		this.bucketName = bucketMember.getBucketName();
		this.key = bucketMember.getMemberKey();
		this.media = media;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#canExecute()
	 */
	@Override
	public boolean canExecute() {
		return media.hasExecutePermissions(getPath());
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#canRead()
	 */
	@Override
	public boolean canRead() {
		return media.hasReadPermissions(getPath());
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#canWrite()
	 */
	@Override
	public boolean canWrite() {
		return media.hasWritePermissions(getPath());
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#compareTo(java.io.File)
	 */
	@Override
	public int compareTo(File pathname) {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#createNewFile()
	 */
	@Override
	public boolean createNewFile() throws IOException {
		return media.createNewFile(getPath());
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#delete()
	 */
	@Override
	public boolean delete() {
		return media.deleteFile(getPath());
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#deleteOnExit()
	 */
	@Override
	public void deleteOnExit() {
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof S3File) {
			S3File s3f = (S3File)obj;
			// Equality and hashCode both use getPath, so two S3File objects with the same bucket
			// and key match, while any other File type never does.
			return(this.getPath().equals(s3f.getPath()));
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#exists()
	 */
	@Override
	public boolean exists() {
		return media.exists(getPath());
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#getAbsoluteFile()
	 */
	@Override
	public File getAbsoluteFile() {
		return this; 
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#getAbsolutePath()
	 */
	@Override
	public String getAbsolutePath() {
		return getPath();
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#getCanonicalFile()
	 */
	@Override
	public File getCanonicalFile() throws IOException {
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#getCanonicalPath()
	 */
	@Override
	public String getCanonicalPath() throws IOException {
		return getAbsolutePath();
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#getFreeSpace()
	 */
	@Override
	public long getFreeSpace() {
		return -1;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#getName()
	 */
	@Override
	public String getName() {
		// A trailing slash is dropped first, so "/logs/app/" gives "app" and "/logs/app/a.txt"
		// gives "a.txt".
		String path = getPath();
		//Remove trailing slash
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		//Parse (anything after last slash is file name)
		int index = path.lastIndexOf("/");
		if (index != -1) {
			return path.substring(index+1);
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#getParent()
	 */
	@Override
	public String getParent() {
		String path = getPath();
		//Remove trailing slash
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		// For "/logs/app/a.txt" this returns "/logs/app"; for "/logs/" the trailing slash goes,
		// the only slash is at index 0, and the result is the empty string.
		int index = path.lastIndexOf("/");
		if (index != -1) {
			return path.substring(0, index);
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#getParentFile()
	 */
	@Override
	public File getParentFile() {
		String parent = getParent();
		if (parent != null) {
			// Built through the media so the parent is bound to the same S3Media.
			return media.createFile(parent);
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#getPath()
	 */
	@Override
	public String getPath() {
		String bName = bucketName;
		if (!bName.startsWith("/")) {
			bName = "/" + bName;
		}
		// An empty key yields "/bucket/", which isDirectory then reports as a directory.
		return bName + "/" + key;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#hashCode()
	 */
	@Override
	public int hashCode() {
		return getPath().hashCode();
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#isAbsolute()
	 */
	@Override
	public boolean isAbsolute() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#isDirectory()
	 */
	@Override
	public boolean isDirectory() {
		// The explicit flag or a trailing slash is each enough to count as a directory.
		return isDirectory || getPath().endsWith("/");
	}
	
	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.io.File#isFile()
	 */
	@Override
	public boolean isFile() {
		// Anything not reported as a directory counts as a file, whether or not it exists.
		return !isDirectory();
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#lastModified()
	 */
	@Override
	public long lastModified() {
		if (lastModified != -1) {
			return lastModified;
		}
		return media.getLastModified(getPath());
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#length()
	 */
	@Override
	public long length() {
		if (length != -1) {
			return length;
		}
		return media.getLength(getPath());
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#list()
	 */
	@Override
	public String[] list() {
		// Keeps the media's order and length; null entries stay null, and a null listing returns
		// null.
		XFileInfo[] xfileInfos = media.getFileList(getPath());
		if (xfileInfos != null) {
			String[] fileNames = new String[xfileInfos.length];
			for (int i=0; i<fileNames.length; i++) {
				fileNames[i] = xfileInfos[i] != null ? xfileInfos[i].getName() : null;
			}
			return fileNames;
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#listFiles()
	 */
	@Override
	public File[] listFiles() {
		XFileInfo[] xfileInfos = media.getFileList(getPath()); 
		if (xfileInfos != null) {
			File[] files = new File[xfileInfos.length];
			// An entry missing its directory or name leaves a null slot, so the array length
			// always matches the media's listing; the directory is given a trailing slash before
			// the name is appended.
			for (int i=0; i<files.length; i++) {
				String directory = xfileInfos[i] != null ? xfileInfos[i].getDirectory() : null;
				if (directory != null && !directory.endsWith("/")) {
					directory += "/";
				}
				String fileName = xfileInfos[i] != null ? xfileInfos[i].getName() : null;
				if (directory != null && fileName != null) {
					String path = directory + fileName;
					files[i] = media.createFile(path);
				}
			}
			return files;
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#mkdir()
	 */
	@Override
	public boolean mkdir() {
		return media.mkDir(getPath());
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#mkdirs()
	 */
	@Override
	public boolean mkdirs() {
		return media.mkDirs(getPath());
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#renameTo(java.io.File)
	 */
	@Override
	public boolean renameTo(File dest) {
		// Only the destination's path string reaches the media.
		return media.renameFile(getPath(), dest.getPath());
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#setLastModified(long)
	 */
	@Override
	public boolean setLastModified(long time) {
		return setLastModified(time, false);
	}
	
	public boolean setLastModified(long time, boolean localOnly) {
		// The cache is updated before the media call, so it holds the new time even when the media
		// reports failure.
		this.lastModified = time;
		if (!localOnly) {
			return media.setLastModified(getPath(), time);
		}
		// With localOnly set, the media is never contacted and the call always reports success.
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.io.File#toString()
	 */
	@Override
	public String toString() {
		return getPath();
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.File#toURI()
	 */
	@Override
	public URI toURI() {
		return null;
	}
	
	public long getLength() {
		// Returns the raw cached field, -1 when unset, unlike length() which then falls back to
		// the media.
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

}
