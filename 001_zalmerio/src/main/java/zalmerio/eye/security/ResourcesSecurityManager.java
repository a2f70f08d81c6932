package zalmerio.eye.security;

import java.io.FileFilter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.site.UserContext;

/** What a user may reach of the machine's resources when browsing files. */
public class ResourcesSecurityManager
{
	private static final ResourcesSecurityManager instance = new ResourcesSecurityManager();

	public static ResourcesSecurityManager getInstance()
	{
		return instance;
	}

	/**
	 * The filter of the files the user sees: the caller's filter, kept to the paths under the realm user's files
	 * whitelist (directories separated by commas) when the user has one.
	 */
	public FileFilter createFilefilter(FileFilter fileFilter, UserContext userContext)
	{
		ZalmerioSecurityManager securityManager = ZalmerioSecurityManager.getInstance();
		ZalmerioUser user = userContext == null || userContext.getUserName() == null || securityManager == null ? null
				: securityManager.getZalmerioRealm().getUser(userContext.getUserName());
		// With no context, user name, security manager, realm user or whitelist, the caller's
		// filter, possibly null, is returned unchanged.
		if(user == null || user.getFilesWhitelistStr() == null) return fileFilter;
		List<Path> whitelist = Arrays.stream(user.getFilesWhitelistStr().split(",")).map(dir -> Paths.get(dir).toAbsolutePath().normalize()).toList();
		// Both sides are made absolute and normalized, so ".." cannot climb out of a whitelisted
		// directory. Path.startsWith compares whole path elements, not characters.
		return file -> (fileFilter == null || fileFilter.accept(file)) && whitelist.stream().anyMatch(file.toPath().toAbsolutePath().normalize()::startsWith);
	}
}
