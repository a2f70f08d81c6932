/*
 * Serializable holder with Lombok getter and setter for a SyncLogsTask; the field is transient, so
 * serialization drops it and it comes back null.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class SyncLogsTaskJobWrapper implements Serializable {

	private static final long serialVersionUID = 4923155891868137865L;

	protected transient SyncLogsTask task = null;

}
