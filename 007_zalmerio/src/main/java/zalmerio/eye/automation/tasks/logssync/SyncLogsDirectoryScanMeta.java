/*
 * Serializable scan state: sync timestamps plus a per-folder timestamp map, with -1 meaning unset;
 * Lombok generates the accessors.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;
import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SyncLogsDirectoryScanMeta implements Serializable {

	private static final long serialVersionUID = -8352533453546704970L;

	protected long mostUpdateFolderTime = -1;
	protected long logsSyncTime = -1;
	protected long logsSyncChangeTime = -1;
	protected HashMap<String, Long> foldersTimestamps = new HashMap<String, Long>();


}
