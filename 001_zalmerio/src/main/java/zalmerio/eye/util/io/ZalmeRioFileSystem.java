package zalmerio.eye.util.io;

import java.io.File;

/** The file system the program reads its local files through: the machine's own. */
public class ZalmeRioFileSystem
{
	/** The file of this file system at the given file's path. */
	public File createZalmeRioFile(File file)
	{
		// The local file system needs no mapping, so the same File object is returned.
		return file;
	}
}
