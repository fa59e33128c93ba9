package connection;

import java.util.Enumeration;

/**
 * A keyed store of cached items: open it, then put, get, remove and clear entries.
 */
public interface CacheStore {
    Enumeration<String> keys();

    void open(String cachePath, String user);

    void put(String source, CacheItem item);

    boolean contains(String source);

    void clear();

    void close();

    CacheItem get(String source);

    void remove(String source);
}
