/*
 * Runs a daemon loop that takes Request2 messages from a DelayQueue once their delay expires,
 * serializes them with toBytes and sends each as one datagram to its address and port. After every
 * send it calls notifyAll on the thread object, so callers waiting on it can recheck whether the
 * queue has drained.
 */
package app.udp;

import app.command.Request2;
import com.bririrex.app.sdk.utils.VLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

public class UdpSendThread extends Thread {
    protected DatagramSocket socket = null;
    protected DelayQueue<Request2> outboundQueue;
    protected volatile boolean stopRequested = false;
    protected volatile boolean running = false;

    public UdpSendThread(String threadName, DelayQueue<Request2> outgoingQueue, DatagramSocket socket) {
        super(threadName);
        this.outboundQueue = outgoingQueue;
        this.socket = socket;
        setDaemon(true);
    }

    private DatagramPacket buildPacket(Request2 mesIn) {
        byte[] resultBuff = mesIn.toBytes();
        VLog.v("UdpSendThread", "send to :" + mesIn.address.getHostAddress() + ",port:" + mesIn.port);

        return new DatagramPacket(resultBuff, resultBuff.length, mesIn.address, mesIn.port);
    }

    public void requestStop() {
        this.stopRequested = true;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void run() {
        try {
            this.running = true;
            while (!this.stopRequested) {
                try {
                    // The one-second poll bounds how long a stop request goes unnoticed while no
                    // expired message is waiting.
                    Request2 mesIn = this.outboundQueue.poll(1L, TimeUnit.SECONDS);
                    if (mesIn == null) {
                        continue;
                    }
                    VLog.v("UdpSendThread", "send msg: " + mesIn.msg);
                    this.socket.send(buildPacket(mesIn));
                    synchronized (this) {
                        notifyAll();
                    }

                    // Paces sends at about one every 50 ms.
                    Thread.sleep(50L);
                } catch (Exception e) {
                    // Any send or serialization failure stops the thread for good, and the finally
                    // block then closes the socket.
                    this.stopRequested = true;
                    VLog.e("UdpSendThread", e);
                }
            }
        } finally {
            this.running = false;
            if (this.socket != null) {
                VLog.v("UdpSendThread", "upd send socket is closed.");
                this.socket.close();
            }
        }
    }
}
