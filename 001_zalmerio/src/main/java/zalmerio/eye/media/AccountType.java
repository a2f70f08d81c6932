package zalmerio.eye.media;

/** The file an account is kept in: listeners and plugins accounts have their own files under conf/accounts. */
public enum AccountType
{
	/**
	 * other: accounts kept in neither the listeners file nor the plugins file.
	 */
	Listener, Plugin, other
}
