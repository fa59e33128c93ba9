/*
 * Plays a live RTSP stream by drawing decoded bitmaps straight onto a SurfaceView. prepare()
 * registers the surface callback and creates the decoder handle with this object as its listener.
 * getIntOption() then points the decoder at a URL and runs decoding on a background task. The
 * first decoded frame marks the player as playing and starts a refresh thread. That thread pulls
 * cached bitmaps from the decoder, scales each into drawRect and paces itself by how many decoded
 * bitmaps are waiting. The surface callbacks, the decoder and the refresh thread share
 * surfaceReady, refreshPending, drawRect and the decoder's cache counters.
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
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.sdk.utils.VasyncTaskUtil;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;
import com.bririrex.app.sdk.utils.decoder.IDecoderListener;
import com.bririrex.app.sdk.utils.decoder.RtspDecoderHandle;
import com.bririrex.app.sdk.utils.decoder.VMediaVideoFormater;

import java.util.TimerTask;

import org.videolan.libvlc.EventHandler;

public class RtspDirectMediaPlayer extends AbsMediaPlayer implements IDecoderListener{
    /**
     * Created in prepare(). The refresh thread reads and writes its validCacheBitmapNum,
     * refrshBitmapSlowNum and isNeedDropImage fields to balance drawing speed against decoding.
     */
    public RtspDecoderHandle decoderHandle;
    /**
     * At most one refresh thread is kept. It is set to null whenever it is stopped, so that
     * onDecodeFristFrame() or pause() can start a new one.
     */
    private RefreshThread refreshThread;
    /**
     * Destination rectangle for every frame. It stays empty until surfaceChanged() gives it the
     * surface size, so earlier draws cover no area.
     */
    protected Rect drawRect = new Rect();
    /**
     * Makes onDecodeFristFrame() act only once per session. release() and play() reset it.
     */
    private boolean firstFrameShown = false;
    /**
     * Written by the surface callbacks and checkSurface(), and checked by the refresh thread
     * before it touches the canvas.
     */
    public boolean surfaceReady = false;
    public boolean destroyRequested;
    private VTimer logTimer;
    /**
     * Counts drawn frames only while logging is enabled. The log timer resets it every second.
     */
    private int refreshCount;

    public RtspDirectMediaPlayer(SurfaceView surfaceView,Context context) {
        super(surfaceView, context);
        // The inherited callback is registered in prepare() and removed in play(), so surface
        // events reach this player only between those calls.
        surfaceCallback=new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                VLog.v("RtspDirectMediaPlayer", "--surfaceChanged--:"+"width-"+width+",height-"+height+",format:"+format+"mSurfaceView.getWidth():"+RtspDirectMediaPlayer.this.surfaceView.getWidth()+",mSurfaceView.getHeight():"+RtspDirectMediaPlayer.this.surfaceView.getHeight());
                // Sizing drawRect to the new surface makes later frames fill it. Clearing
                // refreshPending lets the refresh thread draw at once instead of skipping frames.
                drawRect.set(0,0,width,height);
                refreshPending=false;
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                VLog.v("RtspDirectMediaPlayer", "--surfaceCreated-- "+holder.getSurface().isValid());
                surfaceReady =true;

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // surfaceReady is cleared before release() so the refresh thread stops locking
                // canvases on a surface that is going away.
                surfaceReady=false;
                VLog.v("RtspDirectMediaPlayer", "--surfaceDestroyed--");
                destroyRequested=true;
                release();
            }
        };
    }

    /**
     * Returns true only when a holder exists, is not in the middle of creating, and has a valid
     * surface. In that case it also sets surfaceReady, which covers a surface created before the
     * callback was added.
     */
    private boolean checkSurface() {
        if(surfaceView!=null&&surfaceView.getHolder()!=null){
            //check is it is creating phase
            if(surfaceView.getHolder().isCreating()){
                return false;
            }else{
                //check is surface is valid
                if(surfaceView.getHolder().getSurface().isValid()){
                    VLog.v("RtspDirectMediaPlayer", "mSurfaceView.isValid=true");
                    surfaceReady=true;
                    return true;
                }else{
                    return false;
                }
            }
        }else{
            return false;
        }
    }

    @Override
    public int getIntOption(final String url, int burningId) {
        if (decoderHandle!=null&&!decoderHandle.isInited){
            prepare();
        }

        VLog.v("RtspDirectMediaPlayer", "LIVE set media:" + url);
        state= PlayerState.PLAYER_PREPARING;
        VasyncTaskUtil.asyncTaskExec(new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                try{
                    // Any refresh thread from a previous stream is stopped before the decoder is
                    // pointed at the new URL.
                    stopRefreshThread();
                    decoderHandle.setRtspUrl(url);
                    decoderHandle.decode();
                }catch (Exception e){
                    // A failure while setting the URL or decoding tears the player down and
                    // reports event 266 with isOutFromVlc set, the same report decodeEnd() makes
                    // for a nonzero result.
                    release();
                    VLog.e("RtspDirectMediaPlayer",e);
                    Bundle bundle=new Bundle();
                    bundle.putBoolean("isOutFromVlc", true);
                     EventHandler.getInstance().callback(266, bundle);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        });
        return 0;
    }

    @Override
    public void seekTo(long time) {

    }

    @Override
    public void play() {
        VLog.v("RtspDirectMediaPlayer", "destory");
        release();
        if(surfaceView!=null){
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }
        state=PlayerState.PLAYER_IDLE;
        firstFrameShown =false;
    }

    @Override
    public boolean setDataSource(String path) {
        return false;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public void decodeEnd(int r) {
        // A result of 0 is passed over without any event. release() itself ends the decoder with
        // 0.
        if(r!=0){
            Bundle bundle=new Bundle();
            bundle.putBoolean("isOutFromVlc", true);
            EventHandler.getInstance().callback(266, bundle);
        }
    }

    @Override
    public void formatChanged(VMediaVideoFormater format) {
        visibleHeight= format.height;
        visibleWidth= format.width;
        // Rounds each dimension up to a multiple of 8. For example, 1918 % 8 = 6, so 2 is added to
        // give 1920, while 1080 stays 1080.
        videoWidth= visibleWidth+(visibleWidth %8==0?0:8-visibleWidth %8);
        videoHeight= visibleHeight+(visibleHeight %8==0?0:8-visibleHeight%8);
        // The aspect ratio is fixed at 1:1 whatever format the decoder reports.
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
        // Later calls do nothing until release() or play() clears firstFrameShown.
        if (!firstFrameShown){
            firstFrameShown =true;
            state=PlayerState.PLAYER_PLAYING;
            VLog.v("RtspDirectMediaPlayer", "the tcp first frame is come.");
             EventHandler.getInstance().callback(0, null);
            if(refreshThread==null){
                refreshThread=new RefreshThread("frame_refresh");
                // Priority 8 is above Thread.NORM_PRIORITY (5), which favours drawing over
                // ordinary work.
                refreshThread.setPriority(8);
                refreshThread.start();
            }
        }
    }

    @Override
    public void prepare() {
        VLog.v("RtspDirectMediaPlayer", "init");
        // The callback is added before checkSurface() so that surfaces created later are reported,
        // while checkSurface() catches a surface that is already valid.
        surfaceView.getHolder().addCallback(surfaceCallback);
        checkSurface();
        decoderHandle=new RtspDecoderHandle();
        decoderHandle.init();
        // With this object as listener, the decoder delivers formatChanged(), onDecodeFristFrame()
        // and decodeEnd() here.
        decoderHandle.setDecoderListener(this);
    }

    @Override
    public boolean isPlaying() {
        // Returns true only in PLAYER_PAUSE, the state that stop() sets.
        return state==PlayerState.PLAYER_PAUSE;
    }

    @Override
    public boolean isPaused() {
        // Returns true only in PLAYER_PLAYING, the state that onDecodeFristFrame() and pause()
        // set.
        return state==PlayerState.PLAYER_PLAYING;
    }

    @Override
    public void stop() {
        VLog.v("RtspDirectMediaPlayer", "pause");
        // Only the refresh thread is stopped. The decoder is left running.
        if (refreshThread!=null){
            refreshThread.stopRefreshing();
            refreshThread=null;
        }
        state=PlayerState.PLAYER_PAUSE;
    }

    @Override
    public void pause() {
        VLog.v("RtspDirectMediaPlayer","play");
        // A refresh thread is started only when a decoder exists and no thread is running, so
        // repeated calls never create a second one.
        if (decoderHandle!=null&&refreshThread==null){
            refreshThread =new RefreshThread("frame_refresh");
            refreshThread.setPriority(8);
            refreshThread.start();
        }
        state=PlayerState.PLAYER_PLAYING;
    }

    @Override
    public void release() {
        VLog.v("RtspDirectMediaPlayer","stop");
        // Ends decoding with result 0, stops the refresh thread, returns to IDLE and clears
        // firstFrameShown so the next stream's first frame starts refreshing again.
        if (decoderHandle!=null){
            decoderHandle.decodeEnd(0);
        }
        if (refreshThread!=null){
            refreshThread.stopRefreshing();
            refreshThread=null;
        }
        state=PlayerState.PLAYER_IDLE;
        firstFrameShown =false;
        // Drops any pending message 1 on the inherited handler.
        handler.removeMessages(1);
    }

    /**
     * Stops drawing without changing the player state. getIntOption() calls it before switching
     * URLs.
     */
    public void stopRefreshThread(){
        if (refreshThread!=null){
            refreshThread.stopRefreshing();
            refreshThread=null;
        }
    }

    private class RefreshThread extends Thread {
        /**
         * Set at the top of run(). stopRefreshing() clears it from another thread, and the loop
         * checks it on each pass.
         */
        private boolean running = false;
        private Object lockObj = new Object();

        public RefreshThread(String name) {
            super(name);
        }

        /**
         * The notify wakes a 5 ms wait for a missing frame, so the loop sees running=false
         * promptly.
         */
        public void stopRefreshing(){
            running=false;
            synchronized (lockObj) {
                lockObj.notify();
            }
        }

        @Override
        public void run() {
            running=true;
            VLog.v("RtspDirectMediaPlayer", "RefreshFrameThread started...");
            long wTime = 0;
            int needWait = 0;
            // A canvas may stay locked from one pass to the next. It is posted when the next frame
            // is drawn or when the loop ends.
            Canvas canvas =null;
            while (running) {
                long t0 = System.currentTimeMillis();
                CacheBitmap cmap = decoderHandle.getShowCacheBitmap();
                if (PlayerConfig.logEnabled) {
                    Log.v("RtspDirectMediaPlayer", "getShowCacheBitmap cost = " + (System.currentTimeMillis() - t0) + ", cmap == null : " + (cmap == null));
                }
                // When no decoded bitmap is ready, the thread waits up to 5 ms, or until
                // stopRefreshing() notifies it, and then polls again.
                if (cmap == null) {
                    try {
                        synchronized (lockObj) {
                            lockObj.wait(5);
                        }
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                try {
                    if(surfaceReady) {
                        // While a refresh is pending, up to six ready frames are passed over
                        // (rotation counts 0 to 5) before drawing resumes and the flag is cleared.
                        if(refreshPending&&rotation<6){
                            rotation++;
                        }else{
                            rotation=0;
                            refreshPending=false;
                            // A canvas left locked by an earlier pass is posted before a new one
                            // is locked.
                            if (canvas!=null)surfaceView.getHolder().unlockCanvasAndPost(canvas);
                            if (surfaceView.getHolder().getSurface().isValid()) {
                                canvas = surfaceView.getHolder().lockCanvas();
                                if (canvas != null) {
                                    if (cmap != null&&cmap.bitmap!=null&&!cmap.bitmap.isRecycled()) {
                                        long tmp=System.currentTimeMillis();
                                        // A null source rectangle draws the whole bitmap, scaled
                                        // into drawRect.
                                        canvas.drawBitmap(cmap.bitmap, null, drawRect, null);
                                        if(PlayerConfig.logEnabled){
                                            Log.v("RtspDirectMediaPlayer","cmap.dts  drawBitmap="+(System.currentTimeMillis()-tmp));
                                        }
                                        // The slot is marked free and the decoder's count of
                                        // waiting bitmaps is lowered only after drawing, so
                                        // validCacheBitmapNum tracks frames not yet shown.
                                        cmap.isFree=true;
                                        --decoderHandle.validCacheBitmapNum;
                                        if (PlayerConfig.logEnabled) {
                                            Log.v("RtspDirectMediaPlayer", "cmap.dts=" + cmap.dts + ", wTime = " + wTime + ", drawBitmap cost = " + (System.currentTimeMillis() - t0));
                                            refreshCount++;
                                        }
                                    }
                                    // If the surface went away or a refresh was requested
                                    // meanwhile, the canvas stays locked and is posted at the
                                    // start of the next drawn frame, or when the thread stops.
                                    if(surfaceReady&&!refreshPending) {
                                        surfaceView.getHolder().unlockCanvasAndPost(canvas);
                                        canvas=null;
                                    }
                                }
                            } else {
                                if (PlayerConfig.logEnabled) {
                                    Log.v("RtspDirectMediaPlayer", "mSurfaceView.getHolder().getSurface().isValid()");
                                }
                            }
                        }
                    }
                    // This pacing step runs on every pass, whether or not a frame was drawn.
                    synchronized (lockObj) {
                        // adjust the frame delay by how full the decoded bitmap cache is
                        int validCacheBitmapNum = decoderHandle.validCacheBitmapNum;
                        // Below defaultAspectHeight waiting bitmaps, each frame is slowed by 10 ms
                        // so the cache can refill. Above defaultAspectWidth, each frame is
                        // shortened by 3 ms to catch up.
                        if (validCacheBitmapNum < defaultAspectHeight && validCacheBitmapNum >= 0) {
                            needWait = 10;
                        } else if (validCacheBitmapNum > defaultAspectWidth) {
                            needWait = -3;
                        } else {
                            needWait = 0;
                        }
                        // Remaining delay is frameInterval minus the time this pass took, plus
                        // needWait. For example, frameInterval 40, a 25 ms pass and a low cache
                        // give 40 - 25 + 10 = 25 ms.
                        wTime = frameInterval - (System.currentTimeMillis() - t0) ;
                        wTime=needWait+wTime;
                        if (wTime > 0) {
                            if (PlayerConfig.logEnabled) {
                                Log.v("RtspDirectMediaPlayer", "before lockObj.wait wTime = " + wTime);
                            }
                            long startWaitTime=System.currentTimeMillis();
                            // Spins until wTime has passed, but never longer than about one
                            // second.
                            while(System.currentTimeMillis()-startWaitTime<wTime){
                                if(System.currentTimeMillis()-startWaitTime>1000){
                                    break;
                                }
                            }
                            if (PlayerConfig.logEnabled) {
                                Log.v("RtspDirectMediaPlayer", "after lockObj.wait wTime = " + wTime+" cost:"+(System.currentTimeMillis()-startWaitTime));
                            }
                        } else if (wTime < -5) {
                            // display is running late: ask the decoder to drop images
                            if (wTime < -20) {
                                if (decoderHandle.validCacheBitmapNum >= 5) {
                                    decoderHandle.refrshBitmapSlowNum = 0;
                                    decoderHandle.isNeedDropImage = true;
                                    if (PlayerConfig.logEnabled) {
                                        Log.v("RtspDirectMediaPlayer", "show slow wTime 111 = " + wTime + ", need drop image.");
                                    }
                                }
                            } else if (wTime < -10) {
                                if (decoderHandle.validCacheBitmapNum >= 5) {
                                    ++decoderHandle.refrshBitmapSlowNum;
                                    if (decoderHandle.refrshBitmapSlowNum >= 3) {
                                        decoderHandle.refrshBitmapSlowNum = 0;
                                        decoderHandle.isNeedDropImage = true;
                                        if (PlayerConfig.logEnabled) {
                                            Log.v("RtspDirectMediaPlayer", "show slow wTime 222 = " + wTime + ", need drop image.");
                                        }
                                    }
                                }
                            } else if (wTime < -5) {
                                if (decoderHandle.validCacheBitmapNum >= 5) {
                                    ++decoderHandle.refrshBitmapSlowNum;
                                    if (decoderHandle.refrshBitmapSlowNum >= 4) {
                                        decoderHandle.refrshBitmapSlowNum = 0;
                                        decoderHandle.isNeedDropImage = true;
                                        if (PlayerConfig.logEnabled) {
                                            Log.v("RtspDirectMediaPlayer", "show slow wTime 333 = " + wTime + ", need drop image.");
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    VLog.e("RtspDirectMediaPlayer",e);
                }finally {
                    if(PlayerConfig.enableTimerLog){
                        // The once-per-second logging timer is created on the first pass only and
                        // is cancelled when the loop ends.
                        if (logTimer == null) {
                            logTimer = new VTimer("log_refresh_num");
                            logTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (PlayerConfig.logEnabled) {
                                        Log.e("RtspDirectMediaPlayer", "refreshNum num = "+ refreshCount +", validCacheBitmapNum = " + decoderHandle.validCacheBitmapNum);
                                    }
                                    refreshCount = 0;
                                }
                            }, 1000, 1000);
                        }
                    }
                }
                if (PlayerConfig.logEnabled) {
                    Log.v("RtspDirectMediaPlayer", "runOneRoune cost = " + (System.currentTimeMillis() - t0));
                }
            }
            // Posts any canvas still held so the surface is not left locked after the thread
            // exits.
            if (canvas!=null)surfaceView.getHolder().unlockCanvasAndPost(canvas);
            VLog.v("RtspDirectMediaPlayer", "RefreshFrameThread exit...");
            if(PlayerConfig.enableTimerLog){
                if (logTimer != null) {
                    VLog.v("RtspDirectMediaPlayer", "destory countRefreshFrameTimer.cancel() ");
                    logTimer.cancel();
                    logTimer = null;
                }
            }
        }
    }
}
