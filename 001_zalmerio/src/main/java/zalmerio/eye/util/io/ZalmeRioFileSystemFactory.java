package zalmerio.eye.util.io;

/** Gives the file system the program reads its local files through. */
public class ZalmeRioFileSystemFactory
{
	/**
	 * One shared instance, returned by every call.
	 */
	private static final ZalmeRioFileSystem fileSystem = new ZalmeRioFileSystem();

	public static ZalmeRioFileSystem getZalmeRioFileSystem()
	{
		return fileSystem;
	}
}
