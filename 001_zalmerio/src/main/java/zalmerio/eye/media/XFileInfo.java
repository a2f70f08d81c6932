/*
 * Holds one listing entry: directory, name, size, last-update time and a directory flag, plus
 * three integer mode constants.
 */
package zalmerio.eye.media;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

import org.jetbrains.annotations.NotNull;

public class XFileInfo implements Comparable<XFileInfo>
{
    public static final int MODE_ALL = 0;
    public static final int MODE_DIRECTORIES = 1;
    public static final int MODE_FILES = 2;

    @Getter
    @Setter
    String directory;
    @Getter
    @Setter
    String name;
    @Getter
    @Setter
    long size;
    long lastUpdate;
    boolean isDirectory;

    @Override
    public int compareTo(@NotNull XFileInfo o)
    {
        // Orders by lastUpdate alone, oldest first; equal times compare as equal whatever the
        // names.
        return Long.compare(lastUpdate, o.lastUpdate);
    }

    public long getLastUpdate()
    {
        return lastUpdate;
    }

    /**
     * Both spellings of the accessor pair read and write the same field.
     */
    public long getLastupdate()
    {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    public void setLastupdate(long lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    public boolean isDirectory()
    {
        return isDirectory;
    }

    public void setIsDirectory(boolean isDirectory)
    {
        this.isDirectory = isDirectory;
    }

    @Override
    public String toString()
    {
        String ret = directory + File.separator + name + (isDirectory ? File.separator : "");
        // Collapses doubled separators: on Unix, directory "/logs/" and a directory entry "app"
        // give "/logs//app/", which becomes "/logs/app/".
        return ret.replace(File.separator + File.separator, File.separator);
    }
}
