package app.command;

import app.net.DeviceInfo2;

import java.net.InetAddress;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * One request to the camera. The socket transports send msg to address:port; the HTTP transport
 * sends cmd with paramStr under the device's session. payload is what the caller hands to the
 * command handler that builds paramStr.
 * Queued in a DelayQueue, it is due at once.
 */
public class Request2 implements Delayed {
    public InetAddress address;
    public int port;
    public String msg;
    public DeviceInfo2 device;
    public Object payload;
    public String cmd;
    public String paramStr;
    public DeviceInfo2.Session session;

    public Request2() {
    }

    public Request2(InetAddress address, int port, String msg) {
        this.address = address;
        this.port = port;
        this.msg = msg;
    }

    public byte[] toBytes() {
        return msg == null ? new byte[0] : msg.getBytes();
    }

    @Override
    public long getDelay(TimeUnit unit) {
        return 0;
    }

    @Override
    public int compareTo(Delayed o) {
        return 0;
    }
}
