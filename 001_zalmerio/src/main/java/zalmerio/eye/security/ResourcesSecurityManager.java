package zalmerio.eye.security;

import java.io.FileFilter;

import zalmerio.eye.site.UserContext;

/** What a user may reach of the machine's resources when browsing files. */
public class ResourcesSecurityManager
{
	private static final ResourcesSecurityManager instance = new ResourcesSecurityManager();

	public static ResourcesSecurityManager getInstance()
	{
		return instance;
	}

	/** The filter of the files the user sees: the caller's filter (the user's files are not restricted further). */
	public FileFilter createFilefilter(FileFilter fileFilter, UserContext userContext)
	{
		return fileFilter;
	}
}
