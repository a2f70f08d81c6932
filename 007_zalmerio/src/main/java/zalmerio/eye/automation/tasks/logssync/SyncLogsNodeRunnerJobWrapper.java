/*
 * Holds one SyncLogsNodeRunner reference in a Serializable bean with Lombok accessors and a
 * no-argument constructor.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SyncLogsNodeRunnerJobWrapper implements Serializable {
	
	private static final long serialVersionUID = -1911400419281225946L;
	
	protected SyncLogsNodeRunner nodeRunner = null;
	
}
