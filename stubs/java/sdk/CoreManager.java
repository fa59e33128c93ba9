// Stand-in for an unidentified third-party core SDK's memory cache (package sdk, not served by any
// registry): it caches nothing, so clearing and trimming have nothing to free.
package sdk;

public class CoreManager {
    public static CoreManager create() {
        return new CoreManager();
    }

    public void clearMemory() {
    }

    public void trimMemory() {
    }
}
