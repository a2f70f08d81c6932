package zalmerio.eye.media;

/** A media reads the files of an account (file system, FTP, SSH...). */
public interface Media
{
	/** Tries the account; false with the last error message set when it fails. */
	public boolean verify(Account account, boolean debug);

	public String getLastErrorMessage();
}
