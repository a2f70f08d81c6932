package zalmerio.eye.media.auth;

/** Opens access to a local or network path with the credentials of an authentication account. */
public abstract class AuthenticationMedia
{
	/**
	 * The path is set before connect is called.
	 */
	public abstract void setPath(String path);

	public abstract boolean connect();

	/**
	 * connect only reports success or failure; the reason for a failure is read here.
	 */
	public abstract String getLastErrorMessage();
}
