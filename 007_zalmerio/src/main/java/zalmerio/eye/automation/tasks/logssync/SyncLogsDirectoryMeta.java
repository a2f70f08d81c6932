/*
 * Directory metadata for log sync, inheriting all state and accessors from SyncLogsFileMeta
 * unchanged.
 */
package zalmerio.eye.automation.tasks.logssync;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter @NoArgsConstructor
public class SyncLogsDirectoryMeta extends SyncLogsFileMeta {
  private static final long serialVersionUID = 873660010974098904L;
  
}
