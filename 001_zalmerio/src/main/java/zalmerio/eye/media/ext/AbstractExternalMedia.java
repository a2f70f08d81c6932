/*
 * Base for remote media reached through an external account: subclasses supply the file,
 * directory, stream and upload primitives, and this class builds convenience overloads on them.
 * getFileList and getDirList both delegate to getList, passing 0 and 1. The createFile overloads
 * pass null file info, and open(String) passes a zero size limit. It also holds a JobStatus and
 * connection and stop flags, and exposes the status through null-checking getters.
 */
package zalmerio.eye.media.ext;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;

import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.media.AbstractRemoteMedia;
import zalmerio.eye.media.XFileInfo;

@Getter
@Setter
public abstract class AbstractExternalMedia extends AbstractRemoteMedia {


    /**
     * Starts non-null, so the status getters return null only after it is set to null through the
     * generated setter.
     */
    protected JobStatus jobStatus = new JobStatus();
    protected boolean isConnected = false;
    protected boolean isStopped = false;

    //abstract methods
    public abstract MediaFile[] getFileList(String url, FileFilter filter);

    public abstract boolean isBinaryFile(String url, int offset, int maxsize) throws IOException;

    public abstract boolean exists(String file);

    public abstract boolean mkDirs(String folder);

    public abstract boolean hasWritePermissions(String key);

    public abstract InputStream open(String url, long maxSize);

    public abstract XFileInfo getFileStatus(String file);

    public abstract File createFile(String folder, String name, XFileInfo media_file);

    public abstract boolean upload(File file, String url);

    public abstract boolean isResponseFiltered();

    public abstract boolean isMediaSuppliedFiles();

    public abstract void init(File container_dir);

    //logic

    public File createFile(String parent, String child) {
        return createFile(parent, child, (XFileInfo) null);
    }

    public File createFile(String pathname) {
        return createFile(pathname, (XFileInfo) null);
    }

    public XFileInfo[] getDirList(String source) {
        return getList(source, 1);
    }

    @Override
    public XFileInfo[] getFileList(String source) {
        return getList(source, 0);
    }

    public InputStream open(String file) {
        // Passes 0L as maxSize; how zero is treated is up to the subclass's open.
        return open(file, 0L);
    }

    public boolean needToUpdateCompareInfo() {
        return false;
    }

    public long getConnectionTimeout() {
        long timeout = -1;
        // Returns -1 when no account is set; otherwise the account must be an ExternalAccount or
        // the cast throws ClassCastException.
        if (account != null) {
            timeout = ((ExternalAccount) account).getConnectionTimeOut();
        }

        return timeout;
    }

    public boolean isDynamicFile() {
        return false;
    }

    public String getCurrentStatus() {
        if (jobStatus == null) {
            return null;
        }

        return jobStatus.getCurrentStatus();
    }

    public String[] getAllStatus() {
        if (jobStatus == null) {
            return null;
        }

        return jobStatus.getAllStatus();
    }

}
