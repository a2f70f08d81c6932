/*
 * Holds one file's entries in a HashMap; Lombok @Data gives values a getter and setter so Jackson
 * can read and write it.
 */
package zalmerio.eye.common.confmanager.files;

import java.util.HashMap;

import lombok.Data;

@Data
public class MultiValue<K, V> {
    protected HashMap<K, V> values = new HashMap<>();

    public void put(K k, V v) {
        values.put(k, v);
    }

    public V get(K k) {
        return values.get(k);
    }

    public void remove(K k) {
        values.remove(k);
    }

    public int size() {
        return values.size();
    }

}
