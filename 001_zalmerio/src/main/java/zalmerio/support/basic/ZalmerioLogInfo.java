package zalmerio.support.basic;

import lombok.Getter;
import lombok.Setter;

/** The files of an internal log: its id, name, total size, last update and number of files. */
@Getter
@Setter
public class ZalmerioLogInfo
{
	protected String logId;
	protected String logName;
	/**
	 * The sum of file sizes in bytes. lastUpdated is the newest modification time in milliseconds.
	 */
	protected long size;
	protected long lastUpdated;
	protected int numOfLogFiles;
}
