/*
 * Sync result for one logs directory, built on SyncLogsAbstractFileResult.
 */
package zalmerio.eye.automation.tasks.logssync;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter @NoArgsConstructor
public class SyncLogsDirectoryResult extends SyncLogsAbstractFileResult {
  private static final long serialVersionUID = -991790001830415245L;
  
  /**
   * Casts the stored file meta, throwing ClassCastException if it is another meta type.
   */
  public SyncLogsDirectoryMeta getDirectoryMeta(){
    return (SyncLogsDirectoryMeta)getFileMeta();
  }
}
