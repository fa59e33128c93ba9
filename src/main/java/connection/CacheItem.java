package connection;

/**
 * One entry of a CacheStore.
 */
public class CacheItem {
}
