package app.transport.base;

import app.transport.TcpTransport;
import app.udp.UdpTransportLayer;
import com.bririrex.app.sdk.utils.iovudp.HotHttpTransport;
import transport.CmdTransport;

/**
 * Makes a transport by type: 1 the HTTP command channel, 2 UDP, 3 TCP.
 */
public class TransportFactory {
    public static CmdTransport create(int type) {
        switch (type) {
            case 1:
                return new HotHttpTransport();
            case 2:
                return new UdpTransportLayer();
            case 3:
                return new TcpTransport();
            default:
                return null;
        }
    }
}
