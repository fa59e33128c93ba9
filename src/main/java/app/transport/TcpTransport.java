/*
 * Manages one long-lived TCP connection for incoming data, plus separate helpers for one-shot
 * requests and HTTP downloads. Calls must come in the order setDataHandler (optional), init,
 * start, stop. init builds either a blocking Socket or a non-blocking SocketChannel and a
 * ReceiveThread bound to it, and start connects and launches that thread. stop shuts the thread
 * down and clears the initialized flag, so each new start needs a fresh init. The transport
 * listens to its own receive thread, so the started flag follows that thread's run().
 */
package app.transport;

import android.os.Looper;

import com.bririrex.app.sdk.utils.VLog;

import app.transport.base.BaseTransport;
import app.transport.base.DataHandler;
import app.transport.base.TransportListener;
import app.download.http.HttpDownloader;
import listeners.DownloadListener;
import app.command.CommandResult;
import model.ConnectInfo;
import app.transport.model.Packet;
import app.command.Request2;

import errors.MessageException;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.concurrent.LinkedBlockingQueue;

public class TcpTransport extends BaseTransport implements TransportListener {

    private ConnectInfo connInfo;

    /**
     * Captured by init() when it builds the ReceiveThread, so calling setDataHandler() after
     * init() does not reach the current thread.
     */
    private DataHandler dataHandler;
    /**
     * 接收数据线程
     */
    private ReceiveThread receiveThread = null;

    /**
     * Set by init() and cleared by stop() and onStop(); start() refuses to run without it.
     */
    private boolean initialized = false;
    private boolean started = false;

    /**
     * Capacity 100; when full, the receive thread blocks on put.
     */
    private LinkedBlockingQueue<Packet> queue = null;
    private Socket socket = null;
    private SocketChannel socketChannel = null;
    private boolean useNio = true;
    /**
     * Used as the blocking connect timeout and the stream read timeout; the NIO path sets neither.
     */
    private int timeoutMillis = 60000;
    /**
     * NORM_PRIORITY is 5, so the receive thread runs at 9, one below MAX_PRIORITY.
     */
    private int priority = Thread.NORM_PRIORITY + 4;

    public boolean isStarted() {
        return this.started;
    }

    /**
     * init(), start() and the receive thread all branch on this flag, so it must be set before
     * init() and left unchanged until stop().
     */
    public void setUseNio(boolean useNio) {
        this.useNio = useNio;
    }

    @Override
    public void download(String fileUrl, File localFile, DownloadListener listener, boolean isSupport) {
        try {
            // Uses a new HttpDownloader per call, independent of the TCP connection.
            new HttpDownloader().download(fileUrl, localFile, listener, isSupport);
        } catch (IOException e) {
            // the listener has had onError
            VLog.e("TcpTransport", e);
        }
    }

    @Override
    public ConnectInfo getConInfo() {
        return connInfo;
    }

    @Override
    public void init(ConnectInfo connInfo) throws MessageException {
        this.connInfo = connInfo;
        this.queue = new LinkedBlockingQueue<>(100);
        if (!useNio) {
            try {
                socket = new Socket();
                socket.setSendBufferSize(16 * 1024);
                socket.setReceiveBufferSize(16 * 1024);
                socket.setSoTimeout(timeoutMillis);
                socket.setTcpNoDelay(true);
            } catch (Exception e) {
                throw new MessageException("create receive socket failed.", e);
            }
        } else {
            try {
                socketChannel = SocketChannel.open();
                // Non-blocking mode makes connect() in start() return at once; the receive thread
                // completes it through OP_CONNECT.
                socketChannel.configureBlocking(false);
                socketChannel.socket().setSendBufferSize(16 * 1024);
                socketChannel.socket().setReceiveBufferSize(16 * 1024);
                socketChannel.socket().setTcpNoDelay(true);
            } catch (Exception e) {
                throw new MessageException("create receive socket failed.", e);
            }
        }
        try {
            receiveThread = new ReceiveThread(connInfo.ip + "_" + connInfo.port, useNio, queue, (useNio ? socketChannel : socket), dataHandler);
            receiveThread.setListener(this);
        } catch (Exception e) {
            throw new MessageException("create receive thread failed.", e);
        }
        initialized = true;
    }

    @Override
    public void onStart() {
        started = true;
    }

    @Override
    public void onStop() {
        // Also runs on the receive thread when it ends by itself, so init() must be called again
        // before the next start().
        started = false;
        initialized = false;
    }

    @Override
    public CommandResult sendSynCmd(Request2 request) {
        // Does not use this transport's connection; it opens a separate socket to the address and
        // port carried by the request.
        return TcpSocketUtils.sendRequest(request.address, request.port, request);
    }

    @Override
    public void setDataHandler(DataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    @Override
    public synchronized void start() throws MessageException {
        if (!initialized) {
            throw new MessageException("start() called before init(). transport layer is not initialized.");
        }
        try {
            if (!useNio) {
                socket.connect(new InetSocketAddress(connInfo.ip, connInfo.port), timeoutMillis);
            } else {
                // A non-blocking connect returns before the handshake finishes; a failure surfaces
                // later in the receive thread's finishConnect and ends it with 4118.
                socketChannel.connect(new InetSocketAddress(connInfo.ip, connInfo.port));
                VLog.v("TcpTransport", "@@@@@@@@@receive buffer:" + socketChannel.socket().getReceiveBufferSize());
            }
        } catch (IOException e) {
            throw new MessageException("create receive socket failed.", e);
        }

        receiveThread.setPriority(priority);
        // Guards against a second Thread.start(), which would throw IllegalThreadStateException.
        if (!receiveThread.isStarted()) {
            receiveThread.start();
        }
        VLog.v("TcpTransport", "---recThread.start():" + System.currentTimeMillis());
        // 等待接收线程进入运行状态，最多2秒
        int sleepedTime = 0;
        // Polls at most 20 times at 100 ms, 2000 ms in all, and returns without error if the
        // thread is still not running; an interrupt ends the wait early.
        while (!receiveThread.isRunning() && sleepedTime < 2000) {
            sleepedTime += 100;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    @Override
    public void stop() {
        this.stop(false);
    }

    @Override
    public synchronized void stop(boolean force) {
        if (receiveThread == null) {
            return;
        }
        try {
            receiveThread.shutdown(force);
            boolean inUiThread = Looper.myLooper() == Looper.getMainLooper();
            long startTime = System.currentTimeMillis();
            while (!force && receiveThread.isRunning()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
                // 不能占用主线程太久
                if (inUiThread) {
                    if (System.currentTimeMillis() - startTime > 500) {
                        if (System.currentTimeMillis() - startTime < 1000) {
                            receiveThread.shutdown(true);
                        } else {
                            return;
                        }
                    }
                } else {
                    if (System.currentTimeMillis() - startTime > 5000) {
                        if (System.currentTimeMillis() - startTime < 5500) {
                            receiveThread.shutdown(true);
                        } else {
                            return;
                        }
                    }
                }
            }
        } finally {
            // Cleared whether or not the thread has ended, so start() needs another init().
            started = false;
            initialized = false;
        }
    }
}
