/*
 * Talks to the device two ways. stopPreview polls a heartbeat command every five seconds over the
 * inherited request path and retries a few times on timeouts. isConnected opens a raw TCP socket,
 * and heartbeat reads XML messages pushed over it. The socket and the running flag are shared
 * between these calls, so isConnected must complete before heartbeat is subscribed; with no
 * socket, heartbeat just completes empty. The reader splits the byte stream at each closing
 * Function tag and emits each parsed message, and setRunning stops it within one read timeout.
 */
package com.lornenex.app.lib.novatek.control.impl.cmd

import com.lornenex.app.lib.device.config.DeviceConstants
import com.lornenex.app.lib.device.module.CommonInfo
import com.lordenor.lib.net.AbNetDelegate
import com.lordenor.lib.net.NetManagerImpl

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableSource

import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import okhttp3.ResponseBody

class SocketCommandClient(builder: AbNetDelegate.Builder) :
    NovatekDeviceActionImpl(builder),
    PreviewControlApi {

    /**
     * Used as both the connect timeout and the read timeout, in milliseconds, so a stopped reader
     * exits within about five seconds.
     */
    private val connectTimeout = 5000
    /**
     * Created by connectSocket and then read and closed by readResponses.
     */
    private var socket: Socket? = null
    /**
     * Volatile because setRunning writes it while readResponses may be looping on it on another
     * thread.
     */
    @Volatile
    private var running = false

    // 心跳相关实现
    override fun stopPreview(): Observable<CommonInfo> {
        // The counter sits in an array so the lambdas can increment it; each stopPreview call
        // makes a new one, shared by every retry of that chain.
        val count = intArrayOf(0)
        return NetManagerImpl.getInstance().requireUseWiFi()
            .flatMap { connectWithRetry(count, it) }
    }
    /**
     * The interval fires at once and then every five seconds, and each tick sends a heartbeat
     * request and parses its reply. Any error tears down the chain, and retryWhen resubscribes,
     * which restarts the interval from zero.
     */
    private fun connectWithRetry(count: IntArray, b: Boolean): ObservableSource<CommonInfo> {
        return start(Observable.interval(0, 5, TimeUnit.SECONDS)
            .flatMap { sendHeartbeat(it) }
            .map { parseResponse(it) }
            .retryWhen { retryOnError(count, it) })
    }

    private fun sendHeartbeat(interval: Long): ObservableSource<ResponseBody> {
        return getCmdParams("DEVICE_HEARTBEAT")
    }

    private fun parseResponse(responseBody: ResponseBody): CommonInfo {
        return parseCommonInfo(responseBody.string())
    }

    private fun retryOnError(count: IntArray, attempts: Observable<Throwable>): ObservableSource<*> {
        return attempts.flatMap { retryDelay(count, it) }
    }

    /**
     * The check reads count before incrementing, so errors seen at counts 0 through 3 may be
     * retried, allowing four retries at most. Only a SocketTimeoutException is retried, after a 3
     * ms timer; any other error, or the fifth error, ends the stream with that error.
     */
    private fun retryDelay(count: IntArray, throwable: Throwable): ObservableSource<Long> {
        return if (count[0]++ <= 3) {
            if (throwable is SocketTimeoutException) Observable.timer(3, TimeUnit.MILLISECONDS)
            else Observable.error(throwable)
        } else {
            Observable.error(throwable)
        }
    }

    // socket 相关实现
    override fun isConnected(): Observable<Boolean> {
        return NetManagerImpl.getInstance().requireUseWiFi()
            .flatMap { startReading(it) }
    }

    private fun startReading(b: Boolean): ObservableSource<Boolean> {
        return createObservableOnSubscribe { connectSocket(it) }
    }

    private fun connectSocket(emitter: ObservableEmitter<Boolean>) {
        try {
            socket = Socket()
            // Blocks until connected or until connectTimeout elapses; a failure reaches onError
            // below.
            socket!!.connect(InetSocketAddress(DeviceConstants.SOCKET_HOST, DeviceConstants.SOCKET_PORT), connectTimeout)
            socket?.tcpNoDelay = true
            // Emits true only when the socket is connected and not closed.
            running = socket?.isConnected ?: false && !(socket?.isClosed ?: false)
            emitter.onNext(running)
            emitter.onComplete()
        } catch (e: Exception) {
            emitter.onError(e)
        }
    }

    override fun heartbeat(): Observable<CommonInfo> {
        return createObservableOnSubscribe { readResponses(it) }
    }

    private fun readResponses(emitter: ObservableEmitter<CommonInfo>) {
        try {
            // Bytes are decoded on each read and appended to sb, which carries any incomplete
            // message over to the next read.
            val buffer = ByteArray(SocketConstants.BUFFER_SIZE)
            val sb = StringBuilder()
            socket?.let { socket ->
                val ips = socket.getInputStream()
                // Set before the loop so that a false left by an earlier stop does not end this
                // read at once.
                running = true
                // Reads with a timeout so that running is rechecked, until running is cleared, the
                // socket reports not connected, or the peer ends the stream.
                socket.soTimeout = connectTimeout
                while (running) {
                    if (!socket.isConnected) {
                        running = false
                        break
                    }
                    val len = try {
                        ips.read(buffer)
                    } catch (e: SocketTimeoutException) {
                        0
                    }
                    // A read of -1 means the peer ended the stream, so the loop stops and the
                    // socket is closed below.
                    if (len < 0) {
                        running = false
                        break
                    }
                    if (len > 0) {
                        sb.append(String(buffer, 0, len))
                        // Each match end marks one complete message, running from lastIndex up to
                        // and including the closing tag.
                        val pattern = Pattern.compile("</Function>")
                        val matcher = pattern.matcher(sb)
                        var lastIndex = 0
                        while (matcher.find()) {
                            val substring = sb.substring(lastIndex, matcher.end())
                            // In the pattern "<?xml" the "<" is optional, so it matches the
                            // letters xml, and end() lies five characters past where "<?xml"
                            // starts. With the declaration at the start, end() is 5 and the whole
                            // text is parsed; with three stray characters before it, end() is 8
                            // and parsing starts at index 3.
                            val compile = Pattern.compile("<?xml").matcher(substring)
                            if (compile.find()) {
                                var length = compile.end()
                                val info = if (length > 5) {
                                    length -= 5
                                    val result = substring.substring(length, substring.length)
                                    parseCommonInfo(result)
                                } else {
                                    parseCommonInfo(substring)
                                }
                                // Messages without a cmd are dropped, as is any whose cmd contains
                                // "3016"; the rest are emitted one by one.
                                info.cmd?.let {
                                    if (!it.contains("3016")) emitter.onNext(info)
                                }
                            }
                            lastIndex = matcher.end()
                        }
                        // Only the tail after the last closing tag is kept: with two complete
                        // messages and 10 trailing bytes, sb shrinks to those 10 bytes; with
                        // nothing trailing, it is emptied.
                        if (sb.length == lastIndex) {
                            sb.setLength(0)
                        } else {
                            val substring = sb.substring(lastIndex, sb.length)
                            sb.setLength(0)
                            sb.append(substring)
                        }
                    }
                }
                ips.close()
            }
            // Reached on every normal exit, including when no socket was set, so heartbeat then
            // completes without emitting.
            socket?.close()
            emitter.onComplete()
        } catch (e: Exception) {
            // Closes inside runCatching so a failure while closing cannot replace the error passed
            // to onError.
            runCatching { socket?.close() }
            emitter.onError(e)
        }
    }

    override fun setRunning(isRunning: Boolean) {
        // Clears running so readResponses leaves its loop at the next check, at most one read
        // timeout later, and then closes the socket.
        running = false
    }
}
