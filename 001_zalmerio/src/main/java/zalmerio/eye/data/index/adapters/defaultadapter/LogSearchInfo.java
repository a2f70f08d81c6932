package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.Serializable;

import lombok.Getter;

/** What the index search of a log was: the log and the search string run on it. */
@Getter
public class LogSearchInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Final and only read through the lombok getters, so an info never changes.
	 */
	protected final String logId;
	protected final String searchString;

	public LogSearchInfo(String logId, String searchString)
	{
		this.logId = logId;
		this.searchString = searchString;
	}
}
