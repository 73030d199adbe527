/*
 * A LinkedHashMap capped at 64 entries: an insertion that reaches 65 removes the eldest entry,
 * which is the least recently accessed one when accessOrder is true.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

// Map that drops its eldest entry once it holds more than 64 entries.
public final class LruMap extends LinkedHashMap {
    public LruMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    @Override
    public boolean removeEldestEntry(Map.Entry eldest) {
        return size() > 64;
    }
}
