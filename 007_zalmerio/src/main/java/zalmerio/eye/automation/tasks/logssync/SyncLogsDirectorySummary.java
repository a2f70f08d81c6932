/*
 * Per-run counters of files and directories by sync outcome, with Lombok accessors.
 */
package zalmerio.eye.automation.tasks.logssync;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SyncLogsDirectorySummary {

	long filesNew;
	long filesRemove;
	long filesUpdate;
	long filesIgnore;
	long filesNotChanged;
	long directoriesIgnore;
	long workingDirectories;
}
