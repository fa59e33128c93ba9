/*
 * Packet built from received bytes, keeping the sender's address and port.
 */
package app.transport;

import app.transport.model.Packet;

import java.net.InetAddress;

public class ReceivedPacket extends Packet {

	public ReceivedPacket(byte[] data, int length, InetAddress ip, int port) {
		super(data, length, ip, port);
	}
}
