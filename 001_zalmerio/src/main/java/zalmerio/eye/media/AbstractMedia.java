package zalmerio.eye.media;

import java.io.File;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;

/** The base of the medias: connects to an account, lists and fetches its files, and keeps the last error. */
public abstract class AbstractMedia implements Media
{
	protected String errorMessage = null;

	public abstract String getType();

	public abstract void setId(String id);

	public abstract String getId();

	public abstract boolean connect(Account account);

	public abstract XFileInfo[] getFileList(String source);

	public abstract boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol, long dataToFetch);

	public abstract boolean close();

	public abstract JobStatus getJobStatus();

	/** Connects to the account and closes again: true when the connection succeeds, else the error message tells why. */
	@Override
	public boolean verify(Account account, boolean debug)
	{
		// Cleared first so a message from an earlier attempt is not reported for this one;
		// subclasses set it while connecting.
		errorMessage = null;
		boolean connected = connect(account);
		// Closed even when connect failed, so a partly opened connection is released; close's own
		// result is ignored.
		close();
		return connected;
	}

	@Override
	public String getLastErrorMessage()
	{
		return errorMessage;
	}
}
