package zalmerio.eye.common.confmanager;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A request to load one configuration object, by its key (for the file based managers: the file path).
 */
@Getter
@AllArgsConstructor
public class LoadObjectRequest<K> {
    /**
     * For the file-based managers, this is the normalized absolute path of the file.
     */
    protected K key;
}
