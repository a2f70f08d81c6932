package zalmerio.eye.managment;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

/** A node of the cluster, known by its log directory (log/&lt;node&gt;). */
@Getter
@Setter
public class ZalmeRioClusterNodeInfo
{
	protected final File nodeDir;
	protected final String name;
	protected boolean current = false;

	public ZalmeRioClusterNodeInfo(File nodeDir)
	{
		this.nodeDir = nodeDir;
		// The name is the directory's last path element, fixed at construction.
		this.name = nodeDir.getName();
	}
}
