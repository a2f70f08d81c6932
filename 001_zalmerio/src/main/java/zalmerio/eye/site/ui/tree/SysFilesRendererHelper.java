package zalmerio.eye.site.ui.tree;

import java.util.Comparator;
import java.util.HashMap;

import lombok.Getter;

import zalmerio.eye.media.AbstractRemoteMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.auth.AuthenticationMedia;
import zalmerio.eye.media.ext.AbstractExternalMedia;

/**
 * Browses the files of an account for the file browser: without an account the local disk; an account of a
 * remote media (ssh, hdfs, external such as S3) through its media; an authentication account gives the local paths
 * its media opens.
 */
public class SysFilesRendererHelper
{
	/** Directories first, then by name. */
	public Comparator<XFileInfo> sshComp = Comparator.comparing((XFileInfo f) -> !f.isDirectory()).thenComparing(XFileInfo::getName,
			String.CASE_INSENSITIVE_ORDER);

	@Getter
	private boolean useSsh = false;
	@Getter
	private boolean useHdfs = false;
	@Getter
	private boolean useExternal = false;
	@Getter
	private AbstractRemoteMedia remoteMedia;
	@Getter
	private AuthenticationMedia authMedia;
	@Getter
	private Account authAccount;
	@Getter
	private String message;

	/**
	 * Must be called before browsing, since it picks the media the other methods use. It throws
	 * for an unknown account, a media that cannot be browsed, or a failed connection.
	 */
	public void setAccountId(String accountId)
	{
		Account account = AddressBook.getInstance().getAccountById(accountId);
		if (account == null)
			throw new IllegalArgumentException("No account " + accountId);
		Object media = MediaManager.newInstance().getMediaByAccount(account);
		// An authentication account keeps its media and account and connects to nothing;
		// remoteMedia stays unset.
		if (media instanceof AuthenticationMedia)
		{
			authMedia = (AuthenticationMedia) media;
			authAccount = account;
			return;
		}
		if (!(media instanceof AbstractRemoteMedia))
			throw new IllegalArgumentException("The files of account " + account.getAccountName() + " (" + account.getType() + ") cannot be browsed");
		remoteMedia = (AbstractRemoteMedia) media;
		// The external check comes first, so an external account is never flagged as ssh or hdfs.
		useExternal = media instanceof AbstractExternalMedia;
		useSsh = !useExternal && "ssh".equals(account.getType());
		useHdfs = !useExternal && "hdfs".equals(account.getType());
		if (!remoteMedia.connect(account))
			throw new IllegalArgumentException("Cannot connect to account " + account.getAccountName() + ": " + ((Media) remoteMedia).getLastErrorMessage());
	}

	/**
	 * The same media as getHdfsMedia; the flags tell which kind it is.
	 */
	public AbstractRemoteMedia getSshMedia()
	{
		return remoteMedia;
	}

	public AbstractRemoteMedia getHdfsMedia()
	{
		return remoteMedia;
	}

	public XFileInfo[] getFileList(String path, HashMap fileTypes)
	{
		// Every entry of the path is listed, whatever file types are passed.
		return remoteMedia.getList(path, XFileInfo.MODE_ALL);
	}

	/** True when the path is on the account's media (and a directory when asked); else the message tells why. */
	public boolean verifyRemotePath(String path, boolean checkForDirectory)
	{
		message = null;
		// The root always passes without asking the media; any other path passes only with file
		// type 0.
		if (path.equals("/") || remoteMedia.getFileType(path) == 0)
			return true;
		// When no directory is required the path passes anyway, and no message is set.
		if (checkForDirectory)
			message = "Invalid directory " + path;
		return !checkForDirectory;
	}
}
