package app.core;

/**
 * Feature switches of the cloud side.
 */
public class AppFlags {
    /**
     * Remote (4G) live view of a camera that is not nearby.
     */
    public static boolean remoteEnabled = true;
    /**
     * Car-number binding with the cloud service.
     */
    public static boolean enabled = true;
}
