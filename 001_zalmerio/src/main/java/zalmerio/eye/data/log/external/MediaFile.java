package zalmerio.eye.data.log.external;

import java.io.File;

/** A file as a remote media lists it: its type, length and time are the listing's, not the local disk's. */
public class MediaFile extends File
{
	private static final long serialVersionUID = 1L;

	protected boolean isDirectory = false;
	protected long length = 0;
	protected long lastModified = 0;

	public MediaFile(String parent, String child)
	{
		// Only the path is local. isDirectory, length and lastModified answer from the fields:
		// false or 0 until set.
		super(parent, child);
	}

	public void setIsDirectory(boolean isDirectory)
	{
		this.isDirectory = isDirectory;
	}

	@Override
	public boolean isDirectory()
	{
		return isDirectory;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	@Override
	public long length()
	{
		return length;
	}

	@Override
	public boolean setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
		// Always succeeds: only the field changes, no file on disk.
		return true;
	}

	@Override
	public long lastModified()
	{
		return lastModified;
	}
}
