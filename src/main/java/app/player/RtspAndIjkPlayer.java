/*
 * Wraps two players and presents them as one: a HardDecodePlayer for playType 0 and a
 * MediaPlayerWrapper for every other playType. isLive selects which of them answers queries and
 * receives prepare, stop, pause and release. getIntOption loads at once when the mode is unchanged
 * and lastUrl is blank or is mrl itself. Otherwise it hands a mode switch to RtspSetMediaTask,
 * whose stages drop out once requestCounter has moved on. Layout setters reach both players, and
 * an error from the first playback player swaps in a new one and reloads.
 */
package app.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.VasyncTaskUtil;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;
import com.bririrex.app.sdk.utils.decoder.IDecoderListener;
import com.bririrex.app.sdk.utils.decoder.VMediaVideoFormater;

import ddpai.tv.danmaku.ijk.media.player.IMediaPlayer;

import java.util.List;

import media.cache.CacheManager;
import media.cache.LocalProxyServer;

import org.videolan.libvlc.EventHandler;

    public class RtspAndIjkPlayer extends AbsMediaPlayer implements PlayerListener, IDecoderListener {
        /**
         * Used while isLive is true. It is assigned only in the constructor.
         */
        HardDecodePlayer livePlayer;
        /**
         * Used while isLive is false. switchToSoftDecode replaces it with a fresh
         * MediaPlayerWrapper.
         */
        AbsMediaPlayer playbackPlayer;
        /**
         * setMediaSource creates this on demand when proxyEnabled is set. play() stops it and sets
         * it to null.
         */
        private LocalProxyServer proxyServer;
        public boolean isLive = true;
        public boolean proxyEnabled = false;
        /**
         * Playback URLs that already start with this prefix are not routed through the proxy
         * again.
         */
        public String localUrlPrefix = "http://127.0.0.1";
        /**
         * A playback URL that does not start with this is treated as a path on host.
         */
        public String httpScheme = "http";
        /**
         * The full playback URL before proxy rewriting. onStateChanged and retryWithSoftDecode
         * read it.
         */
        private String currentUrl = "";
        /**
         * The last URL loaded in live mode. getIntOption reads it to choose the immediate path.
         */
        private String lastUrl = "";
        /**
         * Set by onMessage. It completes relative playback names and is passed to the proxy.
         */
        private String host = "";
        /**
         * Set by onItemsChanged and passed to CacheManager before a same-mode playback load.
         */
        private List<? extends PlaybackState> mediaList;
        /**
         * Every getIntOption call raises this. A queued task whose requestId no longer equals it
         * gives up.
         */
        int requestCounter = 0;

        public RtspAndIjkPlayer(SurfaceView sv, Context context) {
            super(sv, context);
            livePlayer = new HardDecodePlayer(sv, context);
            livePlayer.setPrepared(true);
            playbackPlayer = new MediaPlayerWrapper(sv, context);
            playbackPlayer.setAutoPlay(true);
            // playbackPlayer was just built as a MediaPlayerWrapper, which takes IMediaPlayer
            // listeners.
            if(playbackPlayer instanceof MediaPlayerWrapper){
                ((MediaPlayerWrapper) playbackPlayer).setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(IMediaPlayer mp) {
                        VLog.v("RtspAndIjkPlayerLib", "player --onCompletioned--");
                        onStateChanged();
                    }
                });

                ((MediaPlayerWrapper) playbackPlayer).setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(IMediaPlayer mp, int what, int extra) {
                        VLog.e("RtspAndIjkPlayerLib", "player err:" + what + ",extra:" + extra);
                        // Returning true marks the error as handled by the soft-decode retry.
                        retryWithSoftDecode();
                        return true;
                    }
                });
            }else{
                playbackPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        onStateChanged();
                    }
                });

                playbackPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return true;
                    }
                });
            }

            if(proxyEnabled) {
                proxyServer = new LocalProxyServer();
                proxyServer.init();
                proxyServer.start();
            }
        }

        /**
         * Loads mrl into the player of the current mode. isLive chooses that player, not playType,
         * which is only passed through. The getIntOption and RtspSetMediaRunnable paths call this
         * while holding the player's lock.
         */
        void setMediaSource(String mrl, int playType, Boolean autoPlay) {
            if(isLive){
                // Once this is set, getIntOption takes the task path unless it is passed this same
                // String instance.
                lastUrl=mrl;
                livePlayer.getIntOption(mrl, playType);
            } else {
                currentUrl = mrl;
                if(!currentUrl.startsWith(httpScheme)){
                    currentUrl = "http://" + host + "/"+mrl;
                    mrl = currentUrl;
                }
                // route playback through the local caching proxy
                if (proxyEnabled && !mrl.startsWith(localUrlPrefix)) {
                    String fileName = FileUtils.getFileName(mrl);
                    // This rebuilds a proxy that play() stopped and cleared.
                    if (proxyServer == null) {
                        proxyServer = new LocalProxyServer();
                        proxyServer.init();
                        proxyServer.start();
                    }
                    proxyServer.setHost(host);
                    mrl = String.format("http://127.0.0.1:%s/%s", proxyServer.getPort(), "---" + fileName);
                }

                playbackPlayer.getIntOption(mrl, playType, autoPlay);
            }
        }

        /**
         * Replaces playbackPlayer with a new MediaPlayerWrapper on the same surface and context,
         * then prepares it. soft is only logged. The old player is given play() before the field
         * is overwritten, and prepare() reaches the new player only while isLive is false.
         */
        private void switchToSoftDecode(boolean soft){
            VLog.v("RtspAndIjkPlayerLib","playback switch to softdecode?"+soft);
            playbackPlayer.play();
            playbackPlayer = new MediaPlayerWrapper(surfaceView, context);
            // the file's end still moves on to the next one (4098); errors it reports itself
            ((MediaPlayerWrapper) playbackPlayer).setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    onStateChanged();
                }
            });
            // it plays and lays the surface out with the settings the first one was given
            playbackPlayer.setAutoPlay(true);
            giveLayoutTo(playbackPlayer);
            // Hiding and reshowing the view makes Android recreate the surface around prepare().
            surfaceView.setVisibility(View.GONE);
            prepare();
            surfaceView.setVisibility(View.VISIBLE);
        }

        /**
         * Sets PlayerConfig.useAudio, swaps in the new player, then reloads currentUrl with
         * playType 1 and autoPlay false. The swap must come first so that setMediaSource reaches
         * the new playbackPlayer. currentUrl holds the direct URL, so the proxy is applied afresh.
         * This path takes no lock and leaves requestCounter unchanged.
         */
        private void retryWithSoftDecode() {
            PlayerConfig.useAudio = true;
            switchToSoftDecode(true);
            try {
                setMediaSource(currentUrl, 1, false);
            } catch (PlayerException pe) {
                VLog.e("RtspAndIjkPlayerLib", pe);
            }
        }

        /**
         * Same as the three-argument form with autoPlay true.
         */
        @Override
        public int getIntOption(String mrl, int playType) {
            return getIntOption(mrl, playType, true);
        }

        /**
         * Starts loading mrl and always returns 0. A playType of 0 means live; any other value
         * means playback. Raising requestCounter makes any queued RtspSetMediaTask from an earlier
         * call give up. The decision and the immediate load run under this object's lock, which
         * RtspSetMediaRunnable also takes.
         */
        @Override
        public synchronized int getIntOption(final String mrl, final int playType, final boolean autoPlay) {
            final int requestId = ++requestCounter;
            VLog.v("RtspAndIjkPlayerLib","set media:"+mrl+",is live:"+isLive+",playType:"+playType);
            final boolean live = playType == 0;

            // Example: with isLive true and lastUrl empty, playType 0 loads here. The same call
            // with playType 1 changes mode and goes to RtspSetMediaTask. lastUrl == mrl compares
            // references.
            if(isLive==live&& (TextUtils.isEmpty(lastUrl.trim()) || lastUrl==mrl)){
                // Before a playback-to-playback load, this refreshes the cache list, calls play()
                // on the current playback player and waits 100 ms, all while holding the lock.
                if(!isLive) {
                    if(proxyEnabled) {
                        CacheManager.getInstance().setFiles(mediaList);
                        CacheManager.getInstance().clearCache();
                    }
                    playbackPlayer.play();
                    VThreadUtil.sleep(100);
                }
                setMediaSource(mrl, playType, autoPlay);
            } else {
                // requestId travels with the task, so a newer call made before the task finishes
                // makes the task's stages return early.
                VasyncTaskUtil.asyncTaskExec(new RtspSetMediaTask(this, requestId, live, mrl, playType, autoPlay));
            }
            return 0;
        }


        /**
         * The playback completion listeners call this. It sends the file name of currentUrl under
         * the key url as EventHandler event 4098. Because currentUrl is the direct URL, the name
         * carries no proxy prefix.
         */
        @Override
        public void onStateChanged() {
            Bundle data = new Bundle();
            String fileName=FileUtils.getFileName(currentUrl);
            data.putString("url", fileName);
            VLog.v("RtspAndIjkPlayerLib", "the url is end ,switch next,cur is:"+fileName);
            EventHandler.getInstance().callback(4098, data);

        }

        /**
         * Always returns 0; neither player is asked for its position.
         */
        @Override
        public long getCurrentPosition() {
            return 0;
        }

        /**
         * Goes to playbackPlayer whatever the mode.
         */
        @Override
        public void seekTo(long time) {
            playbackPlayer.seekTo(time);
        }

        /**
         * A new host affects only later loads, because setMediaSource reads it at load time.
         */
        @Override
        public void onMessage(String host) {
            this.host = host;
        }

        /**
         * The list is kept until the next same-mode playback request passes it to
         * CacheManager.setFiles.
         */
        @Override
        public void onItemsChanged(List<? extends PlaybackState> mediaItems) {
            this.mediaList = mediaItems;
        }

        /**
         * Forwarded only to a MediaPlayerWrapper playbackPlayer. The constructor already marked
         * livePlayer as prepared.
         */
        @Override
        public void setPrepared(boolean prepared) {
            if(playbackPlayer!=null&&playbackPlayer instanceof MediaPlayerWrapper) {
                ((MediaPlayerWrapper)playbackPlayer).setPrepared(prepared);
            }
        }

        /**
         * Calls play() on both players whatever the mode. It then stops and clears the proxy, so
         * setMediaSource builds a new one, and sets state to PLAYER_END.
         */
        @Override
        public void play() {
            livePlayer.play();
            playbackPlayer.play();
            if(proxyServer!=null){
                proxyServer.stop();
                proxyServer = null;
            }
            state = PlayerState.PLAYER_END;
        }

        /**
         * Layout setters like this reach both players, so the one isLive selects after a switch
         * already has the settings.
         */
        @Override
        public void setDisplayMode(int displayMode) {
            this.displayMode = displayMode;
            if (livePlayer != null) {
                livePlayer.setDisplayMode(displayMode);
            }
            if (playbackPlayer != null) {
                playbackPlayer.setDisplayMode(displayMode);
            }
        }

        @Override
        public void setSurfaceView(SurfaceView surfaceView) {
            super.setSurfaceView(surfaceView);
            if (livePlayer != null) {
                livePlayer.setSurfaceView(surfaceView);
            }
            if (playbackPlayer != null) {
                playbackPlayer.setSurfaceView(surfaceView);
            }
        }

        /**
         * Dispatches by isLive, as do the duration, state, size and playing queries below.
         */
        @Override
        public boolean setDataSource(String mrl) {
            if (isLive)
                return livePlayer.setDataSource(mrl);
            else {
                return playbackPlayer.setDataSource(mrl);
            }
        }

        @Override
        public long getDuration() {
            if (isLive)
                return livePlayer.getDuration();
            else
                return playbackPlayer.getDuration();
        }

        /**
         * Buffer percent, volume and balance come only from a MediaPlayerWrapper playbackPlayer,
         * even in live mode, and are 0 otherwise.
         */
        @Override
        public int getBufferPercent() {
            if (playbackPlayer != null && playbackPlayer instanceof MediaPlayerWrapper) {
                return ((MediaPlayerWrapper) playbackPlayer).getBufferPercent();
            }
            return 0;
        }


        @Override
        public void setModeType(int mtype) {
            super.setModeType(mtype);
            if (livePlayer != null) {
                livePlayer.setModeType(mtype);
            }
            if (playbackPlayer != null) {
                playbackPlayer.setModeType(mtype);
            }
        }

        /**
         * Decoder callbacks like this reach livePlayer only in live mode and are dropped in
         * playback mode.
         */
        @Override
        public void decodeEnd(int number) {
            if (isLive)
                livePlayer.decodeEnd(number);
        }


        @Override
        public void setShowSurfaceBottom(boolean showSurfaceBottom) {
            super.setShowSurfaceBottom(showSurfaceBottom);
            if (livePlayer != null) {
                livePlayer.setShowSurfaceBottom(showSurfaceBottom);
            }
            if (playbackPlayer != null) {
                playbackPlayer.setShowSurfaceBottom(showSurfaceBottom);
            }
        }

        @Override
        public PlayerState getState() {
            return isLive ? livePlayer.getState() : playbackPlayer.getState();
        }


        @Override
        public void formatChanged(VMediaVideoFormater formater) {
            if (isLive)
                livePlayer.formatChanged(formater);
        }

        @Override
        public void setParentHeight(int parentHeight) {
            super.setParentHeight(parentHeight);
            if (livePlayer != null) {
                livePlayer.setParentHeight(parentHeight);
            }
            if (playbackPlayer != null) {
                playbackPlayer.setParentHeight(parentHeight);
            }
        }

        @Override
        public void setParentWidth(int parentWidth) {
            super.setParentWidth(parentWidth);
            if (livePlayer != null) {
                livePlayer.setParentWidth(parentWidth);
            }
            if (playbackPlayer != null) {
                playbackPlayer.setParentWidth(parentWidth);
            }
        }


        @Override
        public float getVolume() {
            if (playbackPlayer != null && playbackPlayer instanceof MediaPlayerWrapper) {
                return ((MediaPlayerWrapper) playbackPlayer).getVolume();
            }
            return 0;
        }

        @Override
        public int getVideoHeight() {
            return isLive ? livePlayer.videoHeight : playbackPlayer.videoHeight;
        }

        @Override
        public float getBalance() {
            if (playbackPlayer != null && playbackPlayer instanceof MediaPlayerWrapper) {
                return ((MediaPlayerWrapper) playbackPlayer).getBalance();
            }
            return 0;
        }

        @Override
        public int getVisibleHeight() {
            return isLive ? livePlayer.visibleHeight : playbackPlayer.visibleHeight;
        }

        @Override
        public int getVisibleWidth() {
            return isLive ? livePlayer.visibleWidth : playbackPlayer.visibleWidth;
        }

        @Override
        public int getVideoWidth() {
            return isLive ? livePlayer.videoWidth : playbackPlayer.videoWidth;
        }

        @Override
        public void onDecodeFristFrame(CacheBitmap bitmap) {
            if (isLive) {
                livePlayer.onDecodeFristFrame(bitmap);
            }
        }


        @Override
        public void prepare() {
            if (isLive)
                livePlayer.prepare();
            else
                playbackPlayer.prepare();
        }

        @Override
        public boolean isPlaying() {
            if (isLive)
                return livePlayer.isPlaying();
            else
                return playbackPlayer.isPlaying();
        }

        @Override
        public boolean isPaused() {
            if (isLive)
                return livePlayer.isPaused();
            else
                return playbackPlayer.isPaused();
        }

        /**
         * Only the player that isLive selects is called; the other is left alone.
         */
        @Override
        public void stop() {
            VLog.v("RtspAndIjkPlayerLib", "lib pause");
            if(!isLive){
                playbackPlayer.stop();
            } else {
                livePlayer.stop();
            }
            state = PlayerState.PLAYER_PAUSE;
        }

        /**
         * Like stop, this reaches only the player that isLive selects.
         */
        @Override
        public void pause() {
            VLog.v("RtspAndIjkPlayerLib", "lib play");
            if(!isLive){
                playbackPlayer.pause();
            } else {
                livePlayer.pause();
            }
            state = PlayerState.PLAYER_PLAYING;
        }


        /**
         * Only the active player is released; this method does not release the inactive one.
         */
        @Override
        public void release() {
            if (isLive)
                livePlayer.release();
            else
                playbackPlayer.release();
            state = PlayerState.PLAYER_STOP;
        }
    }
