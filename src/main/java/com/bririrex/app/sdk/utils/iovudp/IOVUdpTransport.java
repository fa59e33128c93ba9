/*
 * Sets up one multicast-capable UDP socket shared by a sender thread and a receiver thread, and
 * offers queue-based send and receive on top of them. init opens the socket and builds both
 * threads, start launches them and waits for the sender to report running, and stop waits for the
 * send queue to empty before shutting the threads down. Outgoing messages go into sendQueue for
 * the sender thread; incoming datagrams land in asynReceiveRspMsgs, which recv polls or takes
 * from. The order is init, start, then send or recv, then stop.
 */
package com.bririrex.app.sdk.utils.iovudp;

import com.bririrex.app.sdk.utils.VLog;

import config.Constants;

import errors.MessageException;

import listeners.DownloadListener;
import listeners.UploadCallback;

import app.command.CommandResult;
import model.ConnectInfo;
import app.command.Request2;

import app.transport.base.BaseTransport;

import java.io.File;
import java.io.IOException;
import java.net.MulticastSocket;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class IOVUdpTransport extends BaseTransport {
	private IOVUdpSendThread senderThread;
	private IOVUdpReceiverThread receiveThread;
	/**
	 * Hop limit set on the socket when it is bound to the multicast port.
	 */
	private int multicastTtl = 5;

	private static final String TAG = "UdpTransportLayer";
	private ConnectInfo connInfo;

	private LinkedBlockingQueue<IOVAsynRspMsg> recvQueue = new LinkedBlockingQueue<IOVAsynRspMsg>();
	private DelayQueue<IOVSendMsg> sendQueue = new DelayQueue<IOVSendMsg>();
	private LinkedBlockingQueue<IOVAsynRspMsg> asynReceiveRspMsgs = new LinkedBlockingQueue<IOVAsynRspMsg>();

	public LinkedBlockingQueue<IOVAsynRspMsg> getasynReceiveRspMsgs() {
		return asynReceiveRspMsgs;
	}

	@Override
	public void init(ConnectInfo connInfo) throws MessageException {
		this.connInfo = connInfo;
		MulticastSocket multicastSocket = null;
		try {
			multicastSocket = new MulticastSocket(this.connInfo.port);
            // On the multicast port the socket gets the TTL, must really hold that port and joins
            // the multicast group; otherwise the port actually bound is written back into
            // connInfo, so a requested port 0 becomes the system-assigned port.
            if (this.connInfo.port == Constants.MULTICAST_PORT) {
            	multicastSocket.setTimeToLive(multicastTtl);
				if (multicastSocket.getLocalPort() != Constants.MULTICAST_PORT) {
					multicastSocket.close();
					throw new MessageException("Unable to bind multicast socket to multicast port,port is used:"+Constants.MULTICAST_PORT);
				}
                multicastSocket.joinGroup(Constants.MULTICAST_GROUP);
            }else {
            	this.connInfo.port = multicastSocket.getLocalPort();
			}
			// Both threads get the same socket, and the receiver closes it when it exits.
			senderThread = new IOVUdpSendThread("send thread",sendQueue, multicastSocket);
			isInited = true;
			receiveThread =new IOVUdpReceiverThread("receive thread", asynReceiveRspMsgs, multicastSocket);
		} catch (IOException e) {
			if (multicastSocket != null) {
				multicastSocket.close();
			}
			throw new MessageException("Unable to open main socket."+e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void stop() {
		if (!isRunning) {
			return;
		}

		try {
				// Waits in 100 ms slices on the sender thread's monitor until every queued message
				// has been taken, then signals both threads and waits for the sender to stop.
				while (!sendQueue.isEmpty()) {
					synchronized (senderThread) {
						try {
							senderThread.wait(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				senderThread.done();

				if (receiveThread!=null&&receiveThread.isRunning()) {
					receiveThread.done();
				}

				while (senderThread.isRunning()) {
					try {
						VLog.v("UdpTransportLayer", "receiverThread.isRunning():"
								+ ",senderThread.isRunning()"
								+ senderThread.isRunning());
					
						Thread.sleep(100);
					} catch (InterruptedException e) {
						break;
					}
				}
		} finally {
			isRunning = false;
			isInited = false;
		}
	}

	/**
	 * 将消息加入等待发送队列，发送由单独的线程处理
	 */
	public void send(IOVSendMsg msg, boolean blocking) {
		sendQueue.add(msg);
        // Blocking mode returns once the queue is empty, checked at least every 100 ms; an
        // interrupt restores the flag and returns early.
        if(blocking) {
			while (!sendQueue.isEmpty()) {
				synchronized (senderThread) {
					try {
						senderThread.wait(100);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}

			}
	    }
	}

	public void sendMulticast(IOVSendMsg msg) {
		// Overrides the destination taken from the device with the multicast group and port.
		msg.dstAddr = Constants.MULTICAST_GROUP;
		msg.dstPort = Constants.MULTICAST_PORT;
		send(msg, false);
	}
	
	public void sendMulticastBlocking(IOVSendMsg msg) {
		msg.dstAddr = Constants.MULTICAST_GROUP;
		msg.dstPort = Constants.MULTICAST_PORT;
		send(msg, true);
	}

	@Override
	public void start() throws MessageException {
		if (!isInited) {
			throw new MessageException(
					"start() called before init(). transport layer is not initialized.");
		}
		this.senderThread.start();
		this.receiveThread.start();
		// Polls every 100 ms until the sender reports running; an interrupt ends the wait, and
		// isRunning is set either way.
		while (true) {
			try {
				// Wait for the sender thread to start running
				if (this.senderThread.isRunning()) {
					break;
				}
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		isRunning = true;
	}

	/**
	 * Returns null when nothing arrives within timeout milliseconds or the wait is interrupted.
	 */
	public IOVAsynRspMsg recv(long timeout) {
		try {
			return asynReceiveRspMsgs.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	/**
	 * Blocks until a message arrives; returns null if interrupted.
	 */
	public IOVAsynRspMsg recv() {
		try {
			return asynReceiveRspMsgs.take();
		} catch (InterruptedException e) {
			return null;
		}
	}

	@Override
	public void download(String remoteFile, File target,
			DownloadListener listener, boolean useCache) {

	}

	public void upload(String url, File file, UploadCallback callback) {

	}

	@Override
	public CommandResult sendSynCmd(Request2 request) {
		return null;
	}

	@Override
	public ConnectInfo getConInfo() {
		return null;
	}

}
