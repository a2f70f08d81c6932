package zalmerio.eye.messaging.producers.browse;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import zalmerio.eye.data.util.FileFilterConfiguration;

/** A listing of a directory of a remote node: the directory, the XFileInfo mode (all, directories, files) and the filter settings. */
@Getter
@AllArgsConstructor
public class FileListRequest implements Serializable
{
	/**
	 * Travels as message data between nodes. The fixed serialVersionUID keeps both sides
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	protected String directory;
	/**
	 * One of the XFileInfo MODE values; see FileListRequestMessageConsumer for how each filters.
	 */
	protected int mode;
	protected FileFilterConfiguration fileFilterConfiguration;
}
