package app.util2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRUCache
 * 
 * @param <K, V> 泛型参数
 */
public final class LruCache<K, V> extends LinkedHashMap<K, V> {
    private int maxSize;

    public LruCache() {
        this(256);
    }

    public LruCache(int maxSize) {
        super(maxSize, 1f, true);
        this.maxSize = maxSize;
    }

    protected boolean removeEldestEntry(java.util.Map.Entry<K, V> eldest) {
        // When each time call put method, LinkedHashMap will call this method
        return size() > maxSize;
    }
}
