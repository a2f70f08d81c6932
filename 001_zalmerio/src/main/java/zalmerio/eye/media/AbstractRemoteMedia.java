/*
 * Declares what a remote-backed media adds to AbstractMedia: connecting, a home directory,
 * file-type lookup, file creation and filtered directory listing. It holds the Account to work
 * against and an admin-mode flag, both set from outside. The two-argument getList forwards to the
 * four-argument form with a null filter and a null configuration.
 */
package zalmerio.eye.media;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.data.util.FileFilterConfiguration;

public abstract class AbstractRemoteMedia extends AbstractMedia
{
    @Getter
    @Setter
    protected Account account;

    @Setter
    @Getter
    protected boolean isAdminMode = false;

    public abstract boolean connect();

    public abstract boolean isConnected();

    public abstract String getHomeDir();

    public abstract int getFileType(String unixStylePath);

    public abstract int getFileType(String unixStylePath, HashMap fileTypes);

    public abstract File createFile(String pathname, XFileInfo xfileInfo);

    public abstract XFileInfo[] getList(String unixFormatCurrentDirectory, int mode, FileFilter fileFilter, FileFilterConfiguration fileFilterConfiguration);

    public XFileInfo[] getList(String unixFormatCurrentDirectory, int mode)
    {
        return getList(unixFormatCurrentDirectory, mode, null, null);
    }
}
