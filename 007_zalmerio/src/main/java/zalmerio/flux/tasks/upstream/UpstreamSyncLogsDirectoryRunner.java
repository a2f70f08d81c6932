/*
 * Subclass of SyncLogsDirectoryRunner that adds no members, so behaves as its parent.
 */
package zalmerio.flux.tasks.upstream;

import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryRunner;

public class UpstreamSyncLogsDirectoryRunner extends SyncLogsDirectoryRunner {
	
}
