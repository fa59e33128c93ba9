/*
 * Reads bytes from one TCP connection on its own thread. It uses either a blocking Socket stream
 * or a non-blocking SocketChannel with a Selector, chosen once in the constructor. Each chunk read
 * goes to the DataHandler when one was given; otherwise it is wrapped as a ReceivedPacket and put
 * on the shared response queue. run() brackets the read loop with listener onStart/onStop, closes
 * the connection objects and reports an end code to the DataHandler: 0 after a stop request or end
 * of stream, 4119 from the NIO loop on idle or disconnect, and 4118 when the loop throws.
 */
package app.transport;

import android.util.Log;

import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.VLog;

import app.transport.base.DataHandler;
import app.transport.base.TransportListener;
import config.Config;
import app.transport.model.Packet;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;

/**
 * 
 * 从服务器端接收数据的线程
 */
public class ReceiveThread extends Thread{

	protected BlockingQueue<Packet> rspQueue;
	private InputStream input;
	protected Socket socket;
	private TransportListener listener; 
	/**
	 * Volatile because shutdown() writes it from another thread while the read loops poll it
	 * before each read.
	 */
	protected volatile boolean stopRequested = false;
	/**
	 * Set true at the top of run() and false as its very last step; TcpTransport polls it to wait
	 * for startup and for shutdown.
	 */
	protected boolean running = false;
	/**
	 * Set by start(); a Thread can be started only once, so callers check isStarted() before
	 * starting.
	 */
	boolean started = false;
	protected boolean paused = false;
	private SocketChannel channel = null;
	private Selector selector = null;
	private boolean useNio = true;
	private DataHandler dataHandler;
	
	/**
	 * conn must be a SocketChannel when useNio is true and a Socket otherwise, or the cast throws
	 * ClassCastException; with a null dataHandler every chunk goes to rspQueue.
	 */
	public ReceiveThread(String name,boolean useNio,BlockingQueue<Packet> rspQueue,Object conn, DataHandler dataHandler){
		super(name);
		this.useNio = useNio;
		if(useNio){
			channel = (SocketChannel) conn;
		}else{
			socket = (Socket) conn;
		}
		this.rspQueue = rspQueue;
		this.dataHandler = dataHandler;
	}
	
	/**
	 * Tags the chunk with the remote address and port of whichever socket is in use, taken from
	 * channel.socket() in NIO mode.
	 */
	private Packet toPacket(byte[] dataBuffer,int len){
		Socket s = useNio ? channel.socket() : socket;
		VLog.v("TCPReceiverThread", "[receive data size]:" + len  + ",from " + s.getInetAddress().getHostAddress());
		return new ReceivedPacket(dataBuffer, len,
				s.getInetAddress(), s.getPort());
	}
	
	/**
	 * Can run both from shutdown(true) on the caller's thread and from run()'s finally; nulling
	 * each field makes the second pass skip what the first already closed, and close errors are
	 * ignored.
	 */
	private void closeConnections(){
		IoUtils.closeSilently(input);
		if(this.socket != null){
			try{ this.socket.close(); }catch(Throwable t){}
			this.socket = null;
		}
		if(this.selector != null){
			try{ this.selector.close(); }catch(Throwable t){}
			this.selector = null;
		}
		if(this.channel != null){
			try{ this.channel.close(); }catch(Throwable t){}
			this.channel = null;
		}
	}

	/**
	 * A timeout or other IOException from the blocking read propagates to run(), which records
	 * 4118; a read of -1 means the peer closed the stream and ends the loop with 0.
	 */
	private int receiveStream() throws IOException,InterruptedException{
		input = this.socket.getInputStream();
		int bufferSize = Config.bufferSize;
		byte[] dataBuffer = new byte[bufferSize];
		int len = 0;

		String logStr = "start receive data from:" + socket.getInetAddress().getHostAddress();
		VLog.v("TCPReceiverThread", logStr);
		while(true){
			// Checked only between reads, so a read blocked in input.read returns only on data, a
			// timeout or the socket being closed by shutdown(true).
			if(stopRequested){
				logStr = "TCPReceiverThread is stoped";
				break;
			}

			// While paused, the thread waits on its own monitor; the interrupt() from shutdown()
			// ends that wait with InterruptedException, which run() turns into 4118.
			if(paused){
				synchronized(this){ 
					wait(); 
				} 
				continue;
			}

			// The same dataBuffer is reused for every read, so a handler that keeps the array sees
			// it overwritten by the next chunk.
			if(-1 != (len = input.read(dataBuffer,0,bufferSize))){
				if(Config.debug){
					Log.d("@@","buf length:" + len);
				}
				if(dataHandler != null){
					dataHandler.handleData(dataBuffer, len);
				}else{
					// put blocks while the queue is full; TcpTransport gives it a capacity of 100.
					rspQueue.put(toPacket(dataBuffer,len));
					logStr = "rspQueue size:" + rspQueue.size() + ",data num: " + len;
					VLog.v("TCPReceiverThread", logStr);
				}
			}else{
				logStr = "pear socket closed exception.";
				break;
			}
		}
		VLog.v("TCPReceiverThread", logStr);
		return 0;
	}

	/**
	 * The channel is first registered for OP_CONNECT and, once connected, re-registered for
	 * OP_READ. select waits at most 10 ms per pass, so the stop flag is rechecked about every 10
	 * ms when idle. Returns 4119 when no key has been ready for over 40000 ms, when a readable
	 * channel is no longer connected, or when a read yields nothing more than 40000 ms after the
	 * last successful read.
	 */
	private int receiveNio() throws IOException{

		ByteBuffer inBuff = ByteBuffer.allocate( Config.bufferSize);
		byte[] dataBuffer = new byte[Config.bufferSize];
		int len = 0;
		long lastMills = System.currentTimeMillis();
		long lastReadMills = System.currentTimeMillis();
		VLog.v("TCPReceiverThread", "start receive data with nio.");
		if(selector == null){
			selector = Selector.open();
		}
		// TcpTransport.start() only begins the non-blocking connect; the OP_CONNECT branch below
		// completes it on this thread.
		channel.register(selector, SelectionKey.OP_CONNECT);
		while (true){
			if(stopRequested){
				break;
			}

			if ((selector.select( 10)) > 0){
				// Any ready key resets the idle clock, so the 40-second check below counts only
				// passes where select found nothing.
				lastMills = System.currentTimeMillis();
				// 得到下一个准备就绪的事件的Key
				Iterator<SelectionKey> ite = this.selector.selectedKeys()
						.iterator();

				// 迭代处理已经注册的链接的通道
				while (ite.hasNext()){
					SelectionKey key = (SelectionKey) ite.next();
					// 移除当前的事件，防止下次继续处理。
					ite.remove();
					// 测试是否为一个套接字的正在连接中
					if (key.isConnectable()){
						SocketChannel clntChan = (SocketChannel) key.channel();

						// 如果正在连接，则完成连接
						if (clntChan.isConnectionPending()){
							clntChan.finishConnect();
						}
						clntChan.register(this.selector, SelectionKey.OP_READ);
						VLog.v("TCPReceiverThread", "start receive data with nio connected.");
						// 测试是否为一个套接字已经准备就绪
					}else if (key.isReadable()){
						// 获得和客户端连接的通道
						SocketChannel sc = (SocketChannel) key.channel();
						((Buffer) inBuff).clear();
						//如果客户端socket被关闭则结束接收。
						if(!sc.isConnected()){
							return 4119;
						}
						try{
							// For a read of 1500 bytes, flip sets the limit to 1500 and get copies
							// exactly those bytes into dataBuffer[0..1499].
							if((len = sc.read(inBuff)) > 0){
								lastReadMills = System.currentTimeMillis();
								if(Config.debug){
									Log.v("TCPReceiverThread","read data num:" + len + ":" + Thread.currentThread().getName());
								}
								((Buffer) inBuff).flip();
								if(dataHandler != null){
									long start = System.currentTimeMillis();
									inBuff.get(dataBuffer, 0, len);
									dataHandler.handleData(dataBuffer, len);
									if(Config.debug){
										Log.d("@@","buf length:" + len + ":" + Thread.currentThread().getName());
										Log.v("TCPReceiverThread", "cost:" + (System.currentTimeMillis() - start));
									}
								}else{
									inBuff.get(dataBuffer, 0, len);
									rspQueue.put(toPacket(dataBuffer,len));
									VLog.v("TCPReceiverThread", "rspQueue size:" + rspQueue.size() + ",data num: " + len);
								}
							}else if(System.currentTimeMillis() - lastReadMills > 40000){
								return 4119;
							}
						}catch(IOException ex){
							throw ex;
						}catch(Exception ex){
							VLog.w("TCPReceiverThread",ex.getMessage());
						}
					} else if (Config.debug) {
						Log.v("TCPReceiverThread","isReadable : false");
					}
				}
			}else{
				if (Config.debug){
					Log.v("TCPReceiverThread","selector.select <= 0:" + Thread.currentThread().getName());
				}

				//超过40秒没有收到任何数据则不再继续执行。
				if(System.currentTimeMillis() - lastMills > 40000){
					return 4119;
				}
			}
		}
		return 0;
	}

	
	public void setListener(TransportListener listener) {
		this.listener = listener;
	}
	
	/**
	 * @param closeConn 是否马上关闭Socket连接。
	 */
	public void shutdown(boolean closeConn) {
		// Without closeConn, a thread blocked in a stream read keeps waiting until data or the
		// read timeout arrives, while closing the connection makes that read fail at once;
		// interrupt() wakes a paused wait or a blocked queue put.
		this.stopRequested = true;
		if(closeConn)
			this.closeConnections();
		this.interrupt();
	}
	
	public boolean isStarted(){
		return this.started;
	}
	
	public boolean isRunning() {
		return this.running;
	}

	private int state;
	/**
	 * onStop fires before the connections close, and running drops to false only after
	 * onReceiveEnd, which is the point TcpTransport.stop() waits for; listener and handler
	 * exceptions are swallowed so the remaining cleanup steps still run.
	 */
	public void run() {
		this.running =true;

		try{if(listener != null) listener.onStart();}catch(Exception ex){}
		try{
			if(useNio){
				state = receiveNio();
			}else{
				state = receiveStream();
			}
		}catch (Exception e) {
			state = 4118;
			VLog.e("TCPReceiverThread", e);
		} finally {
			try{
				if(listener != null) 
					listener.onStop();
			}catch(Exception ex){}
			this.closeConnections();
			try{
				dataHandler.onReceiveEnd(state);
			}catch(Exception ex){}
			this.running = false;
		}
	}

	@Override
	public synchronized void start() {
		// Clears a stop request made before start(), so it does not end the new run at once.
		this.stopRequested = false;
		this.started = true;
		super.start();
	}
}
