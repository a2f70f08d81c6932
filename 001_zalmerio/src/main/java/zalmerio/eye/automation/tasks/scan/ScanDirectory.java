package zalmerio.eye.automation.tasks.scan;

import lombok.Getter;
import lombok.Setter;

/** A directory to scan and the configuration of its scan. */
@Getter
@Setter
public class ScanDirectory
{
	protected String scanPath;
	/**
	 * May be null; the runner then scans 1000 levels with no date filter.
	 */
	protected ScanConfiguration scanConf;
}
