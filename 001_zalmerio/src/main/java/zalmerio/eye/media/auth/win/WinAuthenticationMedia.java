package zalmerio.eye.media.auth.win;

import zalmerio.eye.media.auth.AuthenticationMedia;

/** Windows authentication: network paths are opened with the account's credentials (net use). */
public abstract class WinAuthenticationMedia extends AuthenticationMedia
{
	/** A network path (\\server\share) is always opened with the account's credentials, even when it looks reachable. */
	public static boolean isForceNetUse(String path)
	{
		// Null gives false. A path such as \\srv\share gives true; C:\logs gives false.
		return path != null && path.startsWith("\\\\");
	}
}
