package smile.android.api.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A size-bounded map that drops its least recently used entries once the summed sizes exceed
 * maxSize. Subclasses size the entries (sizeOf, 1 each by default) and hear of dropped ones
 * (entryEvicted). Each entry keeps the size it had when put, so a value that later reports
 * another size (a recycled bitmap) still frees what it took.
 */
public class RemoveOldHashMap<K, V> {
    private final LinkedHashMap<K, V> map = new LinkedHashMap<>(16, 0.75f, true);
    private final Map<K, Integer> sizes = new LinkedHashMap<>();
    private final int maxSize;
    private int size;

    public RemoveOldHashMap(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
    }

    /**
     * A hit makes the entry the most recently used one.
     */
    public synchronized V get(K key) {
        return key == null ? null : map.get(key);
    }

    /**
     * Returns the value the key had before. Null keys and values are ignored.
     */
    public synchronized V put(K key, V value) {
        if (key == null || value == null) {
            return null;
        }
        V previous = removeEntry(key);
        int entrySize = Math.max(0, sizeOf(key, value));
        map.put(key, value);
        sizes.put(key, entrySize);
        size += entrySize;
        trimToSize(maxSize);
        return previous;
    }

    public synchronized V remove(K key) {
        return key == null ? null : removeEntry(key);
    }

    /**
     * The summed sizes of the entries held.
     */
    public synchronized int size() {
        return size;
    }

    public synchronized void evictAll() {
        trimToSize(-1);
    }

    private V removeEntry(K key) {
        V value = map.remove(key);
        Integer entrySize = sizes.remove(key);
        if (entrySize != null) {
            size -= entrySize;
        }
        return value;
    }

    private void trimToSize(int max) {
        Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
        while (size > max && it.hasNext()) {
            Map.Entry<K, V> eldest = it.next();
            K key = eldest.getKey();
            V value = eldest.getValue();
            it.remove();
            Integer entrySize = sizes.remove(key);
            if (entrySize != null) {
                size -= entrySize;
            }
            // The entry is already gone here, so a subclass calling remove(key) finds nothing.
            entryEvicted(key, value);
            it = map.entrySet().iterator();
        }
        if (max < 0) {
            size = 0;
        }
    }

    protected void entryEvicted(K key, V value) {
    }

    protected int sizeOf(K key, V value) {
        return 1;
    }
}
