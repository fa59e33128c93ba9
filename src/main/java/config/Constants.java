package config;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The camera's fixed address, ports and request mode. CAMERA_IP and the ports are read where they
 * are used, so a run or a test may point them at a stand-in (127.0.0.1 and its ports) before it
 * connects.
 */
public class Constants {
    /** The camera's address on its own Wi-Fi. */
    public static String CAMERA_IP = "193.168.0.1";
    /** The camera's HTTP port (commands and files); its push channel listens on the same port. */
    public static int DEFAULT_PORT = 80;
    /** Discovery on a third-party network: UDP_PAYLOAD broadcast to UDP_PORT, answered "UDP_PAYLOAD:ip". */
    public static int UDP_PORT = 3702;
    public static String UDP_PAYLOAD = "VCAM_SEARCH";
    public static int MULTICAST_PORT = 3704;
    public static InetAddress MULTICAST_GROUP;

    /** Request modes: METHOD_GET appends the parameters to the URL, any other value posts them. */
    public static final int METHOD_GET = 0;
    public static final int defaultModeValue = 1;
    public static final int secondModeValue = METHOD_GET;

    public static final int DOWNLOAD_THREAD_COUNT = 3;
    /** A player's display mode until one is set; the live players read it as "the default stream port". */
    public static final int DEFAULT_DISPLAY_MODE = 0;

    static {
        try {
            MULTICAST_GROUP = InetAddress.getByName("239.255.0.1");
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }
}
