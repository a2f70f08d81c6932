/*
 * Presents an object in S3 as a java.io.File, taking the first path segment as the bucket and the
 * rest as the key. The constructors split the path with S3BucketMember, getPath rebuilds it as
 * "/bucket/key", and most operations pass that path to the owning S3Media. Length and
 * last-modified time can be held locally through setLength and setLastModified(time, true), and
 * setDirectory marks a directory whose path has no trailing slash.
 */
package com.zalmerio.data.sources.impl.s3;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.ext.ExternalFile;

public class S3File extends ExternalFile {
	private static final long serialVersionUID = -7080008429322013835L;
    protected S3Media media;
    protected String bucketName, key;
    /**
     * -1 means no cached value, so length() and lastModified() ask the media instead.
     */
    protected long length = -1, lastModified = -1;
    protected boolean isDirectory = false;
    
    /**
     * Joins parent and child with one slash before splitting. Example: parent "/bkt" and child
     * "a/b.txt" give path "/bkt/a/b.txt", bucket "bkt" and key "a/b.txt". A null or empty parent
     * uses child alone.
     */
    public S3File(S3Media media, String parent, String child) {
    	super(media, parent, child);
        String path = child;
        if (parent != null && parent.length() > 0) {
            if (!parent.endsWith("/")) {
                parent += "/";
            }
            path = parent + child;
        }
        
        S3BucketMember member = new S3BucketMember(path);
        bucketName = member.getBucketName();
        key = member.getMemberKey();        
        this.media = media;        
    }
    
    /**
     * Accepts pathname as "/bucket/key" or "bucket/key".
     */
    public S3File(S3Media media, String pathname) {
    	super(media, pathname);
    	S3BucketMember member = new S3BucketMember(pathname);
        bucketName = member.getBucketName();
        key = member.getMemberKey();
        this.media = media;
    }

    public boolean canExecute() {
        return media.hasExecutePermissions(getPath());
    }

    public boolean canRead() {
        return media.hasReadPermissions(getPath());
    }

    public boolean canWrite() {
        return media.hasWritePermissions(getPath());
    }

    public int compareTo(File pathname) {
        return 0;
    }

    public boolean createNewFile() throws IOException {
        return media.createNewFile(getPath());
    }

    public boolean delete() {
        return media.deleteFile(getPath());
    }

    public void deleteOnExit() {
    }

    /**
     * Equality and hashCode both go by getPath, so they stay consistent with each other.
     */
    public boolean equals(Object obj) {
        if (obj instanceof S3File) {
            S3File s3File = (S3File) obj;
            return getPath().equals(s3File.getPath());
        }
        return false;
    }

    public boolean exists() {
    	return media.exists(getPath());
    }

    public File getAbsoluteFile() {
    	return this;
    }

    public String getAbsolutePath() {
        return getPath();
    }

    public File getCanonicalFile() throws IOException {
    	return this;
    }

    public String getCanonicalPath() throws IOException {
        return getAbsolutePath();
    }

    public long getFreeSpace() {
    	return -1;
    }

    /**
     * One trailing slash is dropped first, so "/bkt/dir/" yields "dir" rather than an empty name.
     */
    public String getName() {
        String path = getPath();
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        int index  = path.lastIndexOf("/");
        if (index != -1) {
            return path.substring(index + 1);
        }
        return null;
    }

    /**
     * Uses the same trailing-slash handling as getName; "/bkt/dir/a.txt" gives "/bkt/dir".
     */
    public String getParent() {
        String path = getPath();
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        int index = path.lastIndexOf("/");
        if (index != -1) {
            return path.substring(0, index);
        }
        return null;
    }

    public File getParentFile() {
        String parent = getParent();
        if (parent != null) {
            return media.createFile(parent);
        }
        return null;
    }

    /**
     * Adds a leading slash to the bucket when it has none and joins the key with one slash: bucket
     * "bkt" and key "x/y" give "/bkt/x/y".
     */
    public String getPath() {
        String bName = bucketName;
        if (!bName.startsWith("/")) {
            bName = "/" + bName;
        }
        return bName + "/" + key;
    }

    public int hashCode() {
        return getPath().hashCode();
    }

    public boolean isAbsolute() {
        return true;
    }

    /**
     * True when setDirectory marked it or when the key ends with a slash.
     */
    public boolean isDirectory() {
        return isDirectory || getPath().endsWith("/");
    }
    
    public void setDirectory(boolean isDirectory) {
    	this.isDirectory = isDirectory;
    }

    public boolean isFile() {
    	return !isDirectory();
    }

    /**
     * Returns the cached time once one is set; otherwise asks the media on every call.
     */
    public long lastModified() {
    	if (lastModified != -1)
    		return this.lastModified;
        return media.getLastModified(getPath());
    }

    public long length() {
    	if (length != -1)
    		return length;
        return media.getLength(getPath());
    }

    /**
     * Names follow the media's order; a null entry stays null, and a null listing gives null.
     */
    public String[] list() {
        XFileInfo[] xfileInfos = media.getFileList(getPath());
        if (xfileInfos != null) {
            String[] fileNames = new String[xfileInfos.length];
            for (int i = 0; i < fileNames.length; i++) {
                fileNames[i] = xfileInfos[i] != null ? xfileInfos[i].getName() : null;
            }
            return fileNames;
        }
        return null;
    }

    /**
     * Builds each entry's full path from its directory and name, adding a slash between them if
     * missing; an entry that lacks either one stays null in the array.
     */
    public File[] listFiles() {
        XFileInfo[] xfileInfos = media.getFileList(getPath());
        if (xfileInfos != null) {
            File[] files = new File[xfileInfos.length];
            for (int i = 0; i < files.length; i++) {
                String directory = xfileInfos[i] != null ? xfileInfos[i].getDirectory() : null;
                if (directory != null && !directory.endsWith("/")) directory += "/";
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

    public boolean mkdir() {
        return media.mkDir(getPath());
    }

    public boolean mkdirs() {
        return media.mkDirs(getPath());
    }

    public boolean renameTo(File dest) {
        return media.renameFile(getPath(), dest.getPath());
    }

    public boolean setLastModified(long time) {
        return setLastModified(time, false);
    }

    /**
     * With localOnly set, only the cached time changes and true is returned without contacting the
     * media; otherwise the cache is updated before the media call, whatever that call returns.
     */
    public boolean setLastModified(long time, boolean localOnly) {
    	this.lastModified = time;
    	if (!localOnly)
    		return media.setLastModified(getPath(), time);
    	else
    		return true;
    }

    public String toString() {
        return getPath();
    }

    public URI toURI() {
        return null;
    }
    
    /**
     * Returns the raw cached length, -1 when unset, unlike length(), which falls back to the
     * media.
     */
    public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}
}
