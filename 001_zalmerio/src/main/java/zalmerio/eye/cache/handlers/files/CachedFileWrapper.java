package zalmerio.eye.cache.handlers.files;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The content of a file kept in memory, with the file path and the last modified time seen.
 */
@Data
@AllArgsConstructor
public class CachedFileWrapper<O> {
    protected String path;
    protected O content;
    /**
     * The file time seen at load or at the last save, and 0 while the object has never been saved.
     */
    protected long lastModified;
}
