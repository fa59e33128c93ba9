/*
 * Runs a daemon loop that reads UDP datagrams from a supplied socket and either hands each to a
 * DataHandler or, when none was given, queues it as a Packet carrying the sender's address and
 * port. Callers stop it with requestStop and poll isRunning; the loop notices the request within
 * one receive timeout, and the thread closes the socket when it exits.
 */
package app.udp;

import app.transport.model.Packet;
import app.transport.base.DataHandler;
import com.bririrex.app.sdk.utils.VLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

public class UdpReceiverThread extends Thread {
    protected DatagramSocket socket = null;
    protected volatile boolean stopRequested = false;
    protected volatile boolean running = false;

    private DataHandler dataHandler;
    private BlockingQueue<Packet> incomingQueue;

    public UdpReceiverThread(String threadName, BlockingQueue<Packet> incomingQueue,
                             DatagramSocket socket, DataHandler transportCallback) throws SocketException {
        this(threadName, incomingQueue, socket);
        this.dataHandler = transportCallback;
    }

    public UdpReceiverThread(String threadName, BlockingQueue<Packet> incomingQueue,
                             DatagramSocket socket) throws SocketException {
        super(threadName);

        this.socket = socket;
        this.incomingQueue = incomingQueue;
        // The 5000 ms timeout makes receive throw periodically, so the loop rechecks stopRequested
        // at least every five seconds instead of blocking forever.
        this.socket.setSoTimeout(5000);
        setDaemon(true);
    }

    public void requestStop() {
        this.stopRequested = true;

    }

    public boolean isRunning() {
        return this.running;

    }

    public void run() {
        this.running = true;
        try {
            VLog.v("UdpReceiverThread", "udp socket is start to receive...");
            while (!this.stopRequested) {
                // A fresh 1024-byte buffer per datagram is needed because the queued Packet keeps
                // the array returned by getData; longer datagrams are truncated to 1024 bytes.
                byte[] buf = new byte[1024];
                DatagramPacket inPacket = new DatagramPacket(buf, buf.length);
                try {
                    this.socket.receive(inPacket);
                    if (dataHandler != null)
                        dataHandler.handleData(inPacket.getData(), inPacket.getLength());
                    else
                        incomingQueue.offer(new Packet(inPacket.getData(), inPacket.getLength(), inPacket.getAddress(), inPacket.getPort()));
                    if (dataHandler != null) {
                        synchronized (this) {
                            notifyAll();
                        }
                    }
                    Thread.sleep(2L);
                } catch (Exception e) {
                    VLog.w("UdpReceiverThread", String.valueOf(e));
                    if (this.socket.isClosed()) {
                        break;
                    }
                }
            }
            VLog.v("UdpReceiverThread", "socket is stop or closed.");
        } finally {
            this.running = false;
            if (this.socket != null) {
                socket.close();
            }
        }
    }
}
