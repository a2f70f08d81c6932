/*
 * Serializable per-file sync metadata: path, size, modification time, read position, checksum,
 * blocks and failure info. Numeric fields default to -1 meaning unset, and Lombok supplies the
 * accessors and a no-arg constructor.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import zalmerio.eye.data.inputs.io.BlockInfo;

@Getter
@Setter
@NoArgsConstructor
public class SyncLogsFileMeta implements Serializable {

	private static final long serialVersionUID = -4002676771534230591L;

	protected String filePath = "";
	protected String fileName = null;
	protected long length = -1;
	protected long lastModified = -1;
	protected BlockInfo blocks[] = null;
	protected String fileType;
	protected long readPos = -1;
	protected byte checksum[] = null;
	protected long lastUpdated = -1;
	protected int state = 0;
	protected SyncLogsMetaFailureInfo failureInfo = null;
}
