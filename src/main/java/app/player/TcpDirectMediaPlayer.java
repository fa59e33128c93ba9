/*
 * Plays a live H.264 stream, received over a UDP or TCP transport, into a SurfaceView.
 * getIntOption builds the connection target and, on an AsyncTask, restarts the transport and
 * starts a DecoderThread, with received data passed to the decoder through an AvDataHandler; for
 * hardware decoding it first waits for a valid surface. The decoder reports back through
 * IDecoderListener: the first frame switches the state to playing and, for software decoding,
 * starts a RefreshFrameThread that draws cached bitmaps on the surface canvas and paces itself by
 * how many frames are cached. A nonzero decodeEnd code or a failed start raises event 266, and
 * release and play tear down the transport and threads. The state fields, drawRect,
 * refreshPending, rotation and the decoder's cache counters are shared by the UI thread, the start
 * task and the render thread.
 */
package app.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.sdk.utils.VasyncTaskUtil;
import com.bririrex.app.sdk.utils.decoder.AbsH264Decoder;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;
import com.bririrex.app.sdk.utils.decoder.DecoderThread;
import com.bririrex.app.sdk.utils.decoder.IDecoderListener;
import com.bririrex.app.sdk.utils.decoder.VMediaVideoFormater;

import java.util.TimerTask;

import org.videolan.libvlc.EventHandler;

import app.transport.base.BaseTransport;
import app.transport.base.TransportFactory;
import app.transport.TcpTransport;
import app.udp.UdpTransportLayer;
import model.ConnectInfo;
import errors.MessageException;

/**
 * Implements IDecoderListener so the decoder reports format changes, the first frame and the end
 * of decoding back to this player.
 */
public class TcpDirectMediaPlayer extends AbsMediaPlayer implements IDecoderListener {

    /**
     * prepare replaces this with a fresh decoder on each call; the start task, the decode thread
     * and the render thread all use whichever instance is current.
     */
    public AbsH264Decoder decoder;

    /**
     * Created on the first prepare and then reused; its monitor also serializes the start sequence
     * in getIntOption.
     */
    private BaseTransport dataClient;
    private DecoderThread decodeThread;
    protected Rect drawRect = new Rect();
    private RefreshFrameThread refreshThread;
    /**
     * Makes onDecodeFristFrame act once per start; release and play reset it.
     */
    private boolean firstFrame = false;
    
    public boolean surfaceReady = false;//surface是否准备好
    /**
     * The start task checks this flag so that surfaceDestroyed or play can abort a hardware-decode
     * start that is still waiting for the surface.
     */
    public boolean destroyed = false;//是否销毁过

    public TcpDirectMediaPlayer(SurfaceView surface, Context ctx) {
        super(surface, ctx);

        // prepare attaches this callback to the holder: surfaceChanged sizes the draw target, and
        // surfaceDestroyed tears the stream down.
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                VLog.v("TcpDirectMediaPlayer", "--surfaceChanged--:width-" + width + ",height-" + height + ",format:" + format
                        + "mSurfaceView.getWidth():" + surfaceView.getWidth() + ",mSurfaceView.getHeight():" + surfaceView.getHeight());
                // Every drawBitmap targets drawRect, so frames are scaled to the full surface
                // size; clearing refreshPending lets the render thread draw in its next round.
                drawRect.set(0, 0, width, height);
                refreshPending = false;
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                VLog.v("TcpDirectMediaPlayer", "--surfaceCreated-- " + holder.getSurface().isValid());
                surfaceReady = true;
                if(decoder!=null&&decoder.isHwDecode()&&holder.getSurface().isValid()){
                    
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
                VLog.v("TcpDirectMediaPlayer", "--surfaceDestroyed--");
                destroyed = true;
                // Losing the surface stops the transport and both threads; destroyed stays true
                // until the next getIntOption.
                release();
            }
        };
    }
    
    /**
     * Stores the flag that prepare passes to MediaDecoderFactory.createDecoder.
     */
    public TcpDirectMediaPlayer(SurfaceView surface, Context ctx, boolean released) {
        this(surface, ctx);
        this.released = released;
    }

    /**
     * 检查surface是否有效
     */
    private boolean ensureSurfaceValid() {
        // Returns false while the holder is still creating the surface; only a valid surface sets
        // surfaceReady, and a false result never clears it.
        if (surfaceView != null && surfaceView.getHolder()!=null) {
            if (surfaceView.getHolder().isCreating())
                return false;
            if (surfaceView.getHolder().getSurface().isValid()) {
                VLog.v("TcpDirectMediaPlayer", "mSurfaceView.isValid=true");
                surfaceReady = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public int getIntOption(final String urlstr, int modeForTcpPlay) {
        // prepare runs here only when a decoder already exists, is uninitialised and decodes in
        // software; a hardware decoder is prepared later, on the async task, once the surface is
        // valid.
        if (decoder != null && !decoder.isInited && !decoder.isHwDecode()) {
            prepare();

        }
        
        final ConnectInfo connInfo = new ConnectInfo();
        connInfo.ip = urlstr;
        // The new client always uses defaultPort; otherwise a positive displayMode is used as the
        // port, e.g. displayMode 6202 connects to the rear data port, while 0 falls back to
        // avDataPort 6200.
        if (PlayerConfig.useNewClient){
            connInfo.port = PlayerConst.defaultPort;
        } else {
            connInfo.port = displayMode > 0 ? displayMode : PlayerConst.avDataPort;
        }

        VLog.v("TcpDirectMediaPlayer",
                "LIVE set media:" + urlstr + ", connInfo.ipAddr = " + connInfo.ip + ", connInfo.port = " + connInfo.port + ", VPlayerConst.avDataPort = " + PlayerConst.avDataPort + ", avDataPort = " + displayMode);

        state = PlayerState.PLAYER_PREPARING;
        destroyed = false;
        // The connection and the decoder start run off the calling thread; getIntOption returns 0
        // at once, and the outcome is reported only through EventHandler callbacks and the decoder
        // listener.
        VasyncTaskUtil.asyncTaskExec(new AsyncTask<Object, Void, Void>() {

            @Override
            protected void onPostExecute(Void result) {
                onResult(result);
            }

            protected Void runDecode(Object... params) {
                try {
                    // Locking on the shared transport keeps two overlapping starts from
                    // interleaving release, init and start on it.
                    synchronized (dataClient) {
                        // Stops any previous transport and threads first; this also resets state
                        // to idle, and state is set back to preparing below.
                        release();
                        // 硬解码时需要等待surface有效之后才开始解码
                        if(decoder!=null&&decoder.isHwDecode()){
                            VLog.v("TcpDirectMediaPlayer", "@@@@@@@@@@@@ surface is valid:"+ surfaceView.getHolder().getSurface().isValid());
                            if (destroyed) {
                                return null;
                            }
                            // Polls every 20 ms until the surface is valid or the player is torn
                            // down; the destroyed check after the loop ends the task without
                            // starting anything if teardown came during the wait.
                            while(!destroyed&&!surfaceView.getHolder().getSurface().isValid()){
                                VThreadUtil.sleep(20);
                                continue;
                            }
                            if(destroyed){
                                return null;
                            } 
                            // A hardware decoder is created only after the surface is valid, so
                            // setSurface receives a usable surface; prepare also re-adds the
                            // surface callback.
                            prepare();
                            VLog.v("TcpDirectMediaPlayer", "decoder setSurface");
                            decoder.setSurface(surfaceView.getHolder().getSurface());
                            decoder.setDecoderListener(TcpDirectMediaPlayer.this);
                        }
                        // The handler is rebuilt with the current decoder because prepare may have
                        // just replaced it.
                        dataClient.setDataHandler(new AvDataHandler(decoder));
                        dataClient.init(connInfo);
                        dataClient.start();

                        // Preparing before the decode thread starts: its first frame sets playing.
                        state = PlayerState.PLAYER_PREPARING;
                        // 开始解析码流
                        decodeThread = new DecoderThread("decode_thread", decoder);
                        decodeThread.setPriority(Thread.MAX_PRIORITY);
                        decodeThread.start();
                    }
                } catch (Exception  e) {
                    // On any start failure the transport and threads are stopped. If a hardware
                    // decoder never got a decode thread, decodeErrorCode becomes 0 and
                    // decodeEnd(0) is tried, with its own errors ignored. Event 266 with
                    // isOutFromVlc is then raised.
                    release();
                    if(decodeThread==null&&decoder!=null&&decoder.isHwDecode()){
                        PlayerConfig.decodeErrorCode = 0;
                        try{
                            decoder.decodeEnd(0);
                        }catch(Exception ex){
                            
                        }
                    }
                    VLog.e("TcpDirectMediaPlayer", e);
                    Bundle data = new Bundle();
                    data.putBoolean("isOutFromVlc", true);
                    EventHandler.getInstance().callback(266, data);
                }

                return null;
            }

            protected void onResult(Void result) {
            }

            @Override
            protected Void doInBackground(Object... params) {
                return runDecode(params);
            }
        });
        return 0;
    }

    @Override
    public void seekTo(long time) {
    }

    @Override
    public void play() {
        // Performs the full teardown: it marks the player destroyed, stops transport and threads,
        // detaches the surface callback, ends an initialised hardware decoder, and leaves the
        // state idle.
        VLog.v("TcpDirectMediaPlayer", "destory");
        destroyed = true;
        release();
        // Once detached, later surface events no longer reach this player until prepare adds the
        // callback again.
        if(surfaceView!=null)surfaceView.getHolder().removeCallback(surfaceCallback);
        // Only an initialised hardware decoder is ended here; its errors are swallowed so the
        // state reset below always runs.
        if (decoder != null && decoder.isHwDecode()&&decoder.isInited) {
            VLog.v("TcpDirectMediaPlayer", "decodeThread==null,decoder decodeEnd"); 
            try{
                decoder.decodeEnd(0);
            }catch(Exception ex){
                
            }
        }
        state = PlayerState.PLAYER_IDLE;
        firstFrame = false;
    }

    @Override
    public boolean setDataSource(String url) {
        return false;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public void decodeEnd(int code) {
        // Code 0 raises nothing; any other code raises event 266, carrying the connection's ip and
        // port when the transport has connection info.
        if (code != 0) {
            Bundle data = new Bundle();
            data.putBoolean("isOutFromVlc", true);
            // 这里传递出播放地址信息和端口
            if (dataClient != null && dataClient.getConInfo() != null) {
                ConnectInfo connectInfo = dataClient.getConInfo();
                data.putString("playingurl", connectInfo.ip);
                data.putInt("playingport", connectInfo.port);
            }
            EventHandler.getInstance().callback(266, data);
        }
    }

    @Override
    public void formatChanged(VMediaVideoFormater format) {
        visibleHeight = format.height;
        visibleWidth = format.width;
        int mod8Width = visibleWidth % 8;
        int mod8Height = visibleHeight % 8;
        // The video size is rounded up to a multiple of 8 while the visible size keeps the
        // decoder's values, e.g. width 1366 has remainder 6, so videoWidth becomes 1368; 1920 has
        // remainder 0 and stays 1920.
        videoWidth = visibleWidth + (mod8Width == 0 ? 0 : 8 - mod8Width);
        videoHeight = visibleHeight + (mod8Height == 0 ? 0 : 8 - mod8Height);
        // The aspect ratio is fixed at 1:1 before requestRefresh is called.
        aspectWidth = 1;
        aspectHeight = 1;
        requestRefresh();
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public void onDecodeFristFrame(CacheBitmap cmap) {
        // Only the first call after a start acts: it sets playing and raises event 0 with no data.
        // For software decoding it also starts the render thread if none is running; a hardware
        // decoder was given the surface directly in the start task.
        if (!firstFrame) {
            firstFrame = true;
            state = PlayerState.PLAYER_PLAYING;
            VLog.v("TcpDirectMediaPlayer", "the tcp first frame is come.");
            EventHandler.getInstance().callback(0, null);
            if (refreshThread == null && decoder != null && !decoder.isHwDecode()) {
                refreshThread = new RefreshFrameThread("frame_refresh");
                // MAX_PRIORITY - 2 gives the render thread priority 8, just below the decode
                // thread's 10.
                refreshThread.setPriority(Thread.MAX_PRIORITY - 2);
                refreshThread.start();
            }
        }
    }

    /**
     * 初始化
     */
    @Override
    public void prepare() {
        VLog.v("TcpDirectMediaPlayer", "init");

        // From the first prepare on, surface events reach this player; play is the only place that
        // removes the callback.
        surfaceView.getHolder().addCallback(surfaceCallback);
        ensureSurfaceValid();
        // Each call builds, initialises and registers a new decoder, so handlers created earlier
        // still point at the old one; that is why getIntOption rebuilds the handler.
        decoder = MediaDecoderFactory.createDecoder(context, released);
        decoder.init();
        decoder.setDecoderListener(this);

        // 传递数据传输参数
        if (dataClient == null) {
            // The result is cast to the UDP layer for type 2 and to the TCP transport for type 3;
            // the choice happens only while dataClient is null, which nothing here resets.
            if (PlayerConfig.useNewClient) {
                dataClient = (UdpTransportLayer) TransportFactory.create(2);
            } else {
                dataClient = (TcpTransport)TransportFactory.create(3);
            }
        }
        dataClient.setDataHandler(new AvDataHandler(decoder));

    }

    @Override
    public boolean isPlaying() {
        // Returns true when state is PLAYER_PAUSE, the state stop() sets.
        return state == PlayerState.PLAYER_PAUSE;
    }

    @Override
    public boolean isPaused() {
        // Returns true when state is PLAYER_PLAYING, set by the first frame and by pause().
        return state == PlayerState.PLAYER_PLAYING;
    }

    /**
     * 暂停
     */
    @Override
    public void stop() {
        // Stops only the render thread and marks the state paused; the transport and the decode
        // thread keep running.
        VLog.v("TcpDirectMediaPlayer", "pause");
        if (refreshThread != null) {
            refreshThread.stopRefresh();
            refreshThread = null;
        }
        state = PlayerState.PLAYER_PAUSE;
    }

    /**
     * 继续
     */
    @Override
    public void pause() {
        VLog.v("TcpDirectMediaPlayer", "play");
        // Starts a new render thread for software decoding and marks the state playing; with a
        // hardware decoder only the state changes.
        if (refreshThread == null && decoder != null && !decoder.isHwDecode()) {
            refreshThread = new RefreshFrameThread("frame_refresh");
            refreshThread.setPriority(Thread.MAX_PRIORITY - 2);
            refreshThread.start();
        }
        state = PlayerState.PLAYER_PLAYING;
    }

    /**
     * 关闭
     */
    @Override
    public void release() {
        VLog.v("TcpDirectMediaPlayer", "stop");
        // Stops the transport first, then the render and decode threads; a MessageException from
        // the transport is printed and does not prevent the rest.
        if (dataClient != null) {
            try {
                dataClient.stop(false);
            } catch (MessageException e) {
                e.printStackTrace();
            }
        }
        if (refreshThread != null) {
            refreshThread.stopRefresh();
            refreshThread = null;
        }
        if (decodeThread != null) {
            decodeThread.stopDecode();
            decodeThread = null;
        }
        state = PlayerState.PLAYER_IDLE;
        firstFrame = false;
        // Any pending message with what 1 on the base handler is removed together with the reset.
        handler.removeMessages(1);
    }

    //视频渲染线程
    private class RefreshFrameThread extends Thread {
        /**
         * Used for the 5 ms idle wait when no frame is ready, for the wake-up in stopRefresh, and
         * around the pacing step.
         */
        private Object lock = new Object();
        private boolean running = false;
        public RefreshFrameThread(String name) {
            super(name);
            running = true;
        }
        /**
         * Clears running and notifies the lock, so a thread in its idle wait wakes at once; the
         * loop exits after finishing its current round.
         */
        public void stopRefresh() {
            running = false;
            synchronized (lock) {
                lock.notify();
            }
        }

        @Override
        public void run() {
            VLog.v("TcpDirectMediaPlayer", "RefreshFrameThread started...");
            long wTime = 0;
            // A canvas still held from an earlier round is posted before a new lock is taken.
            Canvas lockCanvas = null;
            while (running) {
                long currentRefreshTime = System.currentTimeMillis();

                // A null result means the decoder has no frame ready to show.
                CacheBitmap cmap = decoder.getShowCacheBitmap();

                if (PlayerConfig.logEnabled) {
                    Log.v("TcpDirectMediaPlayer", "getShowCacheBitmap cost = " + (System.currentTimeMillis() - currentRefreshTime) + ", cmap == null : " + (cmap == null));
                }
                if (cmap == null) {
                    // 无解码数据时，等待5ms
                    try {
                        synchronized (lock) {
                            // Wakes after 5 ms or on stopRefresh's notify and then retries; an
                            // interrupt also just retries.
                            lock.wait(5);
                        }
                    } catch (InterruptedException e1) {
                        continue;
                    }
                    continue;
                }

                try {
                    // Frames taken while the surface is not ready are neither drawn nor marked
                    // free, but the pacing step below still runs.
                    if (surfaceReady) {
                        // 需要刷新时最多跳过6次绘制
                        if (refreshPending&&rotation<6) {
                            rotation++;
                        } else {
                            rotation = 0;
                            refreshPending = false;
                            if (lockCanvas != null)
                                surfaceView.getHolder().unlockCanvasAndPost(lockCanvas);
                            // Drawing needs a valid surface; otherwise the round skips drawing and
                            // logs this when logEnabled is set.
                            if (surfaceView.getHolder().getSurface().isValid()) {
                                lockCanvas = surfaceView.getHolder().lockCanvas();
                                if (lockCanvas != null) {
                                    if (cmap != null) {
                                        if(cmap.bitmap != null && !cmap.bitmap.isRecycled()){
                                            long drawBitmapStartTime = System.currentTimeMillis();
                                            // The whole bitmap is scaled into drawRect, which
                                            // surfaceChanged keeps at the surface size.
                                            lockCanvas.drawBitmap(cmap.bitmap, null, drawRect, null);
                                            if (PlayerConfig.logEnabled) {
                                                Log.v("TcpDirectMediaPlayer",
                                                        "cmap.dts "+ " drawBitmap="
                                                        + (System.currentTimeMillis() - drawBitmapStartTime));
                                            }
                                            // Marking the entry free and decrementing
                                            // validCacheBitmapNum gives the slot back to the
                                            // decoder; the pacing step reads this count.
                                            cmap.isFree = true;
                                            decoder.validCacheBitmapNum--;

                                            if (PlayerConfig.logEnabled) {
                                                refreshNum++;
                                                Log.v("TcpDirectMediaPlayer", "cmap.dts=" + cmap.dts + ", wTime = " + wTime + ", drawBitmap cost = " + (System.currentTimeMillis() - currentRefreshTime));
                                            }
                                        }
                                    }
                                    // The canvas is posted as soon as the frame is drawn, so the
                                    // surface lock is not held across rounds.
                                    surfaceView.getHolder().unlockCanvasAndPost(lockCanvas);
                                    lockCanvas = null;
                                }
                            } else if (PlayerConfig.logEnabled) {
                                Log.v("TcpDirectMediaPlayer",
                                        "mSurfaceView.getHolder().getSurface().isValid()");
                            }
                        }
                    }

                    synchronized (lock) {
                        // 根据缓存帧数调整等待时间
                        int dValue = decoder.validCacheBitmapNum < defaultAspectHeight && decoder.validCacheBitmapNum >= 0 ? 10
                                : decoder.validCacheBitmapNum > defaultAspectWidth ? -3 : 0;
                        // d is the time left in this frame slot, e.g. if frameInterval were 40,
                        // the round took 12 ms and 1 frame is cached below the lower threshold, d
                        // = 40 - 12 + 10 = 38 ms.
                        long d = frameInterval - (System.currentTimeMillis() - currentRefreshTime) + dValue;
                        wTime = d;
                        if (d > 0) {
                            if (PlayerConfig.logEnabled)
                                Log.v("TcpDirectMediaPlayer", "before lockObj.wait wTime = " + d);
                            long now = System.currentTimeMillis();
                            // 忙等，最多1秒
                            while (System.currentTimeMillis() - now < d
                                    && System.currentTimeMillis() - now <= 1000) {
                            }
                            if (PlayerConfig.logEnabled)
                                Log.v("TcpDirectMediaPlayer", "after lockObj.wait wTime = " + d + " cost:" + (System.currentTimeMillis() - now));
                        } else {
                            // 播放太慢，需要丢帧
                            if (d < -20) {
                                // Each lateness tier acts only with at least 5 cached frames: over
                                // 20 ms late asks for a drop at once, over 10 ms after 3 slow
                                // rounds, and over 5 ms after 4. Both lower tiers share
                                // refrshBitmapSlowNum, e.g. d = -12 for three rounds gives counts
                                // 1, 2, 3 and then sets isNeedDropImage.
                                if (decoder.validCacheBitmapNum >= 5) {
                                    decoder.refrshBitmapSlowNum = 0;
                                    decoder.isNeedDropImage = true;
                                    if (PlayerConfig.logEnabled)
                                        Log.v("TcpDirectMediaPlayer", "show slow wTime 111 = " + d + ", need drop image.");
                                }
                            } else if (d < -10) {
                                if (decoder.validCacheBitmapNum >= 5) {
                                    decoder.refrshBitmapSlowNum++;
                                    if (decoder.refrshBitmapSlowNum >= 3) {
                                        decoder.refrshBitmapSlowNum = 0;
                                        decoder.isNeedDropImage = true;
                                        if (PlayerConfig.logEnabled)
                                            Log.v("TcpDirectMediaPlayer", "show slow wTime 222 = " + d + ", need drop image.");
                                    }
                                }
                            } else if (d < -5) {
                                if (decoder.validCacheBitmapNum >= 5) {
                                    decoder.refrshBitmapSlowNum++;
                                    if (decoder.refrshBitmapSlowNum >= 4) {
                                        decoder.refrshBitmapSlowNum = 0;
                                        decoder.isNeedDropImage = true;
                                        if (PlayerConfig.logEnabled)
                                            Log.v("TcpDirectMediaPlayer", "show slow wTime 333 = " + d + ", need drop image.");
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception is logged and the loop continues, so one failed round does not
                    // end rendering.
                    VLog.e("TcpDirectMediaPlayer", e);
                } finally {
                    // With enableTimerLog, one timer logs and zeroes refreshNum every second after
                    // a 1 s delay; refreshNum only grows when logEnabled is set.
                    if (PlayerConfig.enableTimerLog && refreshTimer == null) { // 定时log
                        refreshTimer = new VTimer("log_refresh_num");
                        refreshTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (PlayerConfig.logEnabled)
                                    Log.e("TcpDirectMediaPlayer", "refreshNum num = " + refreshNum + ", validCacheBitmapNum = " + decoder.validCacheBitmapNum);
                                refreshNum = 0;
                            }
                        }, 1000, 1000);
                    }
                }
                if (PlayerConfig.logEnabled)
                    Log.v("TcpDirectMediaPlayer", "runOneRoune cost = " + (System.currentTimeMillis() - currentRefreshTime));
            }
            VLog.v("TcpDirectMediaPlayer", "RefreshFrameThread exit...");
            // The log timer is cancelled only when the thread exits, so a later render thread
            // creates its own.
            if (PlayerConfig.enableTimerLog && refreshTimer != null) {
                VLog.v("TcpDirectMediaPlayer", "destory countRefreshFrameTimer.cancel() ");
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }


    /**
     * Shared by successive render threads; null means no log timer is running.
     */
    private VTimer refreshTimer;
    private int refreshNum;
}
