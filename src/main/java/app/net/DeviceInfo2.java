package app.net;

import java.net.InetAddress;

/**
 * What the app knows of a camera as a network peer: its address and ports, how it is reached, the
 * session it gave the app, and what it reported about itself on log-in.
 */
public class DeviceInfo2 {
    public InetAddress address;
    /** 0: the camera's HTTP command API. */
    public int accessFlag;
    public int cmdPort;
    /** Protocol mode; command handlers exist for 0. */
    public int type;
    /** The live stream's TCP port (0: the player's default). */
    public int port;
    public String wifiPassword;
    /** The scan item's defaultName when the camera was added from its Wi-Fi. */
    public String defaultName;
    public int wifiType;
    public int apiType;
    public String cacheKey;
    public boolean forceLogin;
    public long startTime;
    public String deviceTag;
    public String deviceBrand;
    public boolean accConnected;
    public String manufacturer;
    public String p2pUuid;
    public int loginCount;
    public int loginType;
    public Session session = new Session();

    public InetAddress getAddress() {
        return address;
    }

    /**
     * The session the camera gave on API_RequestSessionID, sent with every command; rspFormat
     * picks the reply parser (0 JSON, 1 XML).
     */
    public static class Session {
        public String sessionId = "";
        public int rspFormat;

        @Override
        public String toString() {
            return sessionId;
        }
    }
}
