/*
 * Maps the os.name system property to an OsType and caches the answer in a static field. It
 * lower-cases the name and takes the first type, in declaration order, that has a matching prefix.
 * The property is read under doPrivileged, so a security manager's checks on callers do not block
 * it.
 */
package app.platform;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * 操作系统检测器
 */
public final class OsDetector {
    private static OsType cachedOs;

    /**
     * 获取OS类型
     */
    public static OsType detectOs() {
        OsType os = cachedOs;
        if (os != null)
            return os;
        cachedOs = OsType.DEFAULT;

        String ostype = AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return System.getProperty("os.name");
            }
        });
        if (ostype != null) {
            ostype = ostype.toLowerCase();
            for (OsType theOs : OsType.values()) {
                String[] prefixes = theOs.prefixes();
                for (String prefix : prefixes) {
                    if (ostype.startsWith(prefix)) {
                        os = theOs;
                        cachedOs = os;
                        return os;
                    }
                }
            }
        }
        // Reached when os.name is null or no prefix matches, so DEFAULT is what gets cached.
        cachedOs = OsType.DEFAULT;
        return cachedOs;
    }
}
