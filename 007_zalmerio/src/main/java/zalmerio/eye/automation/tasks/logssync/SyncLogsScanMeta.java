/*
 * Serializable scan state that maps a key to per-directory scan metadata; unlike the other meta
 * classes here, the map is created eagerly, so a new instance never holds a null map.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;
import java.util.HashMap;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SyncLogsScanMeta implements Serializable {

	private static final long serialVersionUID = 734704708273554647L;

	protected HashMap<String, SyncLogsDirectoryScanMeta> directoriesMetaMap = new HashMap<String, SyncLogsDirectoryScanMeta>();
	
}
