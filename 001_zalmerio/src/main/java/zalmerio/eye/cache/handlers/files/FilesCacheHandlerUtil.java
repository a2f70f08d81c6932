package zalmerio.eye.cache.handlers.files;

/**
 * Helpers of the file cache handlers.
 */
public class FilesCacheHandlerUtil {

    /** The path with forward slashes only and no doubled slashes, so one file has one key. */
    public static String normalizeFilePath(String path) {
        // E.g. C:\logs\\a.xml becomes C:/logs/a.xml.
        return path == null ? null : path.replace('\\', '/').replaceAll("/{2,}", "/");
    }
}
