package zalmerio.eye.common.confmanager;

import java.util.Map;

/**
 * Keeps configuration objects by key and persists them.
 * @param <K> the key of an object
 * @param <V> the type of the objects
 */
public interface ConfManager<K, V> {

    V getObjectById(K id);

    void setObject(K id, V obj, boolean forcePersist);

    void removeObject(K id, boolean forcePersist);

    default void removeObject(K id) {
        // Removes without writing; the change waits for persist.
        removeObject(id, false);
    }

    Map<K, V> getAll(boolean forceReload);

    default Map<K, V> getAll() {
        // Uses the cached objects without reloading them.
        return getAll(false);
    }

    void persist();

    void checkForChanged();
}
