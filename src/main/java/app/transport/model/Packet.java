package app.transport.model;

import java.net.InetAddress;

/**
 * Bytes received from a peer. The first length bytes are copied, so the reader may reuse its
 * buffer.
 */
public class Packet {
    public byte[] data;
    public int length;
    public InetAddress address;
    public int port;

    public Packet(byte[] data, int length, InetAddress address, int port) {
        this.data = new byte[length];
        System.arraycopy(data, 0, this.data, 0, length);
        this.length = length;
        this.address = address;
        this.port = port;
    }
}
