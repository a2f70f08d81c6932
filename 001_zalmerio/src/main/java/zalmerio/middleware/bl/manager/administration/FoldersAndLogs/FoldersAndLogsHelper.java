package zalmerio.middleware.bl.manager.administration.FoldersAndLogs;

/** Ids of folders and logs: the middleware shows a folder (module) as "Module-" and its core id. */
public class FoldersAndLogsHelper {

	public static final String MODULE_PREFIX = "Module-";

	/** The core id of a middleware folder id. */
	public static String getCoreId(String id) {
		// "Module-42" gives "42"; ids without the prefix pass through unchanged; null throws.
		return id.startsWith(MODULE_PREFIX) ? id.substring(MODULE_PREFIX.length()) : id;
	}
}
