package zalmerio.eye.data.source;

import java.io.Serializable;

import zalmerio.eye.LogInfo;
import zalmerio.eye.data.log.files.MultiFilesDataSource;

/**
 * A position in a data source, to go back to.
 */
public interface DataReference extends Serializable {

	/** The version of the log's data the reference was taken in (0: data never rebuilt). */
	default long getDataVersion() {
		return 0;
	}

	/** True when the reference still points into the log's data: it was taken in the log's current data version. */
	default boolean dataVersionMatch(LogInfo logInfo) {
		return logInfo == null || logInfo.getDataVersion() == getDataVersion();
	}

	/** The reference a key (the text form of a reference: "file:line" for a line of a log file) names; null if none. */
	static DataReference createInstanceFromKey(String key) {
		int colon = key == null ? -1 : key.lastIndexOf(':');
		if (colon <= 0) {
			return null;
		}
		try {
			return new MultiFilesDataSource.LineReference(key.substring(0, colon), Integer.parseInt(key.substring(colon + 1)));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
