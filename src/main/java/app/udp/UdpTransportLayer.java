/*
 * Wires one socket to a sender thread and a receiver thread to give a UDP transport that only
 * sends asynchronously. init binds the socket, joining the multicast group when the configured
 * port is the multicast port, builds both threads and resolves the peer host. start launches the
 * threads and queues a start request; stop queues a stop request, waits for the queue to drain and
 * then halts both threads. setDataHandler must come before init, because the receiver takes the
 * handler when it is built, and the two threads share the socket, so whichever exits first closes
 * it.
 */
package app.udp;

import android.util.Log;

import config.Constants;
import listeners.DownloadListener;
import app.command.CommandResult;
import model.ConnectInfo;
import app.transport.model.Packet;
import app.command.Request2;
import app.transport.base.BaseTransport;
import app.transport.base.DataHandler;
import com.bririrex.app.sdk.utils.VLog;
import errors.MessageException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UdpTransportLayer extends BaseTransport {
    private ConnectInfo connInfo;

    private LinkedBlockingQueue<Packet> inboundQueue;
    private DelayQueue<Request2> outboundQueue;
    private UdpReceiverThread receiver;
    private UdpSendThread sender;
    /**
     * Multicast time-to-live, applied only when binding to the multicast port.
     */
    private int ttl = 5;
    private InetAddress address;

    private DataHandler dataHandler;


    public UdpTransportLayer() {
        this.inboundQueue = new LinkedBlockingQueue();
        this.outboundQueue = new DelayQueue();
    }

    public void download(String url, File f, DownloadListener down, boolean isAsy) {
    }

    public ConnectInfo getConInfo() {
        return this.connInfo;

    }

    public void init(ConnectInfo connInfo) throws MessageException {
        this.connInfo = connInfo;
        MulticastSocket multiCastSock = null;
        try {
            multiCastSock = new MulticastSocket(this.connInfo.port);
            VLog.v("UdpTransportLayer", "connInfo.port = " + this.connInfo.port);

            if (this.connInfo.port == Constants.MULTICAST_PORT) {
                multiCastSock.setTimeToLive(this.ttl);
                // If the bound port differs from the multicast port, the socket is closed and init
                // fails.
                if (multiCastSock.getLocalPort() != Constants.MULTICAST_PORT) {
                    multiCastSock.close();
                    throw new MessageException(
                            "Unable to bind multicast socket to multicast port,port is used:" +
                                    Constants.MULTICAST_PORT);
                }
                multiCastSock.joinGroup(Constants.MULTICAST_GROUP);
            } else {
                // For any other port the actually bound port is written back into connInfo, so a
                // requested port of 0 becomes the ephemeral port chosen by the system.
                this.connInfo.port = multiCastSock.getLocalPort();
            }
            this.sender = new UdpSendThread("send thread", this.outboundQueue, multiCastSock);
            this.receiver = new UdpReceiverThread("udp rec thread", this.inboundQueue, multiCastSock, this.dataHandler);

            this.isInited = true;
        } catch (IOException e) {
            if (multiCastSock != null) {
                multiCastSock.close();
            }
            throw new MessageException("Unable to open main socket." + e.getLocalizedMessage(), e);
        }
        // A failed host lookup closes the socket and fails init, since the start and stop
        // requests carry the address.
        try {
            address = InetAddress.getByName(connInfo.ip);
        } catch (UnknownHostException e) {
            this.isInited = false;
            multiCastSock.close();
            throw new MessageException("Unable to resolve host." + e.getLocalizedMessage(), e);
        }
    }

    public CommandResult sendSynCmd(Request2 message) {
        throw new UnsupportedOperationException("UdpTransportLayer is not support this operation.");
    }

    public void setDataHandler(DataHandler transportCallback) {
        this.dataHandler = transportCallback;
    }

    public void start() throws MessageException {
        if (!this.isInited) {
            throw new MessageException(
                    "start() called before init(). transport layer is not initialized.");
        }
        // Thread.start allows one call per thread, so after stop the transport needs a new init
        // before start.
        this.sender.start();
        this.receiver.start();
        // Polls every 100 ms until both threads report running; an interrupt ends the wait early.
        while ((!this.receiver.isRunning()) || (!this.sender.isRunning())) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                break;
            }
        }
        this.isRunning = true;

        send(new Request2(address,connInfo.port,"start"),false);

    }

    public void stop() {
        if (!this.isRunning) {
            return;

        }

        send(new Request2(address,connInfo.port,"stop"),false);

        try {
            synchronized (this.sender) {
                // The sender notifies its own monitor after each send, so this loop waits until
                // the stop request and anything queued before it have been taken;
                // DelayQueue.isEmpty also counts messages whose delay has not yet expired.
                while (!this.outboundQueue.isEmpty()) {
                    try {
                        this.sender.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            this.receiver.requestStop();
            this.sender.requestStop();

            while ((this.receiver.isRunning()) || (this.sender.isRunning())) {
                try {
                    VLog.v("UdpTransportLayer",
                            "receiverThread.isRunning():" + this.receiver.isRunning() + ",senderThread.isRunning()" +
                                    this.sender.isRunning());
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    break;
                }
            }
        } finally {
            // Both flags are cleared even if the shutdown throws.
            this.isRunning = false;
            this.isInited = false;
        }
    }

    public synchronized void stop(boolean force) {
        // The force flag is ignored; this behaves the same as stop().
        stop();
    }

    public void send(Request2 message, boolean blockUntilSent) {
        Log.v("UdpTransportLayer", "message = " + message + ", blockUntilSent = " + blockUntilSent);
        this.outboundQueue.add(message);

        if (blockUntilSent) {
            synchronized (sender) {
                // Waits for the whole queue to drain, not just this message, so it keeps blocking
                // while others add messages; start must have run, since only the running sender
                // thread notifies.
                while (!this.outboundQueue.isEmpty())
                    try {
                        sender.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            }
        }
    }
}
