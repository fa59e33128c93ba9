/*
 * Runs a daemon loop that reads datagrams from a given socket and appends each as an IOVAsynRspMsg
 * to a shared queue until done() is called or the socket closes. After each packet it calls
 * notifyAll on the thread object, so code waiting on that monitor wakes. The thread closes the
 * socket when it exits, which also closes it for any other user of the same socket.
 */
package com.bririrex.app.sdk.utils.iovudp;

import com.bririrex.app.sdk.utils.VLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

public class IOVUdpReceiverThread extends Thread {

	private static final String TAG = "IOVUdpReceiverThread";
    protected DatagramSocket socket;
    protected BlockingQueue<IOVAsynRspMsg> rspQueue;
    /**
     * Written by done() from another thread and read on each loop pass, hence volatile.
     */
    protected volatile boolean isDone;
    protected boolean isRunning;

    public IOVUdpReceiverThread(String threadName, BlockingQueue<IOVAsynRspMsg> queue, DatagramSocket udpSocket) throws SocketException {
        super(threadName);
        isDone = false;
        isRunning = false;

        this.socket = udpSocket;
        rspQueue = queue;
        // set the socket timeout so that it times out every five seconds
        socket.setSoTimeout(5000);
        // Daemon, so a receiver still running does not keep the process alive.
        setDaemon(true);
    }

    private IOVAsynRspMsg createMsg(DatagramPacket receivedPacket, InetSocketAddress rspSockAddr) {
        VLog.v(TAG, "[receive data]:" + new String(receivedPacket.getData(), 0, receivedPacket.getLength()));
		return new IOVAsynRspMsg(receivedPacket.getData(), receivedPacket
				.getLength(), rspSockAddr.getAddress(), rspSockAddr.getPort());
	}

    public void done() {
        isDone = true;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void run() {
        try {
            isDone = false;
            isRunning = true;
            String status = "socket is start to receive...";
            VLog.v(TAG, status);

            // The five-second receive timeout bounds how long a done() call waits to be noticed: a
            // blocked receive throws a timeout, the catch continues, and the next pass checks the
            // flags.
            while (true) {
                // make sure the socket is still open, otherwise all hell breaks loose
                if (isDone || socket.isClosed()) {
                    break;
                }

                DatagramPacket receivedPacket = null;
                // A fresh 1024-byte buffer per packet; DatagramSocket truncates longer datagrams
                // to 1024 bytes.
                byte[] rspBuffer = new byte[1024];
                receivedPacket = new DatagramPacket(rspBuffer, rspBuffer.length);
                try {
                	socket.receive(receivedPacket);
                	InetSocketAddress rspSockAddr = (InetSocketAddress) receivedPacket.getSocketAddress();

                        IOVAsynRspMsg rspMessage = createMsg(receivedPacket,rspSockAddr);
                        rspQueue.add(rspMessage);
                        VLog.v(TAG, "rspQueue size:" + rspQueue.size());

						synchronized (this) {
							this.notifyAll();
						}

                    // Pauses 50 ms after each queued packet before the next receive.
                    Thread.sleep(50);
                }
                catch (Exception e) {
                	// Any exception, including the periodic timeout and an interrupted sleep, is
                	// logged and the loop goes on.
                	status = e.toString();
                	VLog.v(TAG, status);
                	continue;
                }
            }
            VLog.v(TAG, "socket is stop or closed.");
        }
        finally {
            // clean up
            isRunning = false;
            if (socket != null) {
            	socket.close();
            }
        }
    }
}
