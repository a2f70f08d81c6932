package zalmerio.eye;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.data.store.log.LbmPersistencyInfo;

/**
 * What is known of a log without loading it: when its definition last changed, the version of its data (raised when
 * its data is rebuilt, which makes the references taken before it stale), whether its data must be verified before
 * references into it are trusted, and how it is kept in the log store (null when it is not).
 */
@Getter
@Setter
public class LogInfo
{
	/**
	 * The log id; lastModified is the definition file's time in milliseconds, as File.lastModified
	 * gives it.
	 */
	protected final String id;
	protected long lastModified;
	protected long dataVersion;
	protected boolean needToVerifyData;
	protected LbmPersistencyInfo lbmPersistencyInfo;

	public LogInfo(String id)
	{
		this.id = id;
	}
}
