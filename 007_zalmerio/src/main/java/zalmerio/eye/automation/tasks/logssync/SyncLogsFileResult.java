/*
 * One queued file result: optional data bytes plus a start/end position range, both -1 until set.
 */
package zalmerio.eye.automation.tasks.logssync;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter @NoArgsConstructor
public class SyncLogsFileResult extends SyncLogsAbstractFileResult {

	private static final long serialVersionUID = 494433922150025929L;

	protected byte[] data = null;
	protected long startPos = -1;
	protected long endPos = -1;

}
