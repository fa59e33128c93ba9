package com.bririrex.app.sdk.utils.iovudp;

import com.bririrex.app.sdk.utils.VLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends the queued messages on the socket it shares with IOVUdpReceiverThread, and wakes the
 * threads waiting on it after each send.
 */
public class IOVUdpSendThread extends Thread {

    private static final String TAG = "IOVUdpSendThread";
    protected DatagramSocket socket;
    protected DelayQueue<IOVSendMsg> sendQueue;
    protected volatile boolean isDone;
    protected boolean isRunning;

    public IOVUdpSendThread(String threadName, DelayQueue<IOVSendMsg> queue, DatagramSocket udpSocket) {
        super(threadName);
        this.socket = udpSocket;
        this.sendQueue = queue;
        setDaemon(true);
    }

    public void done() {
        isDone = true;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void run() {
        isDone = false;
        isRunning = true;
        try {
            while (!isDone && !socket.isClosed()) {
                IOVSendMsg msg = sendQueue.poll(1, TimeUnit.SECONDS);
                if (msg == null) {
                    continue;
                }
                byte[] payload = msg.getPayload();
                try {
                    socket.send(new DatagramPacket(payload, payload.length, msg.dstAddr, msg.dstPort));
                } catch (Exception e) {
                    VLog.w(TAG, e.toString());
                }
                synchronized (this) {
                    notifyAll();
                }
            }
        } catch (InterruptedException e) {
            VLog.v(TAG, "interrupted");
        } finally {
            isRunning = false;
            synchronized (this) {
                notifyAll();
            }
        }
    }
}
