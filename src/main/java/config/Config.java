package config;

/**
 * Transport settings: the camera's command path prefix, the receive buffer size, and whether the
 * receive threads log each read.
 */
public class Config {
    public static String cmdPrefix;
    public static int bufferSize = 32 * 1024;
    public static boolean debug = false;
}
