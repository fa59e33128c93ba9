/*
 * Wraps an RtspDirectMediaPlayer for playType 0 and a MediaPlayerWrapper for all other playTypes
 * and presents them as one player. isLive chooses which one answers queries and receives prepare,
 * stop, pause and release. getIntOption loads at once only when the mode is unchanged and no live
 * URL has been recorded. Otherwise DecodeSetMediaTask stops the old side, sets isLive and loads
 * from a pool thread. requestCounter, shared with that task and DecodeSetMediaRunnable, lets only
 * the newest request finish.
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

import java.util.List;

import media.cache.CacheManager;
import media.cache.LocalProxyServer;

import org.videolan.libvlc.EventHandler;

    public class RtspDecodeAndIjkPlayer extends AbsMediaPlayer implements PlayerListener, IDecoderListener {
        /**
         * Used while isLive is true. It is assigned only in the constructor.
         */
        RtspDirectMediaPlayer livePlayer;
        /**
         * Used while isLive is false. switchToSoftDecode replaces it, and initPlaybackPlayer
         * configures each new one.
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
         * Playback URLs that already start with this prefix skip the proxy.
         */
        public String localUrlPrefix = "http://127.0.0.1";
        public String httpScheme = "http";
        /**
         * The direct playback URL before proxy rewriting. onStateChanged and retryWithSoftDecode
         * use it.
         */
        private String currentUrl = "";
        /**
         * Only the live branch of setMediaSource assigns this. getIntOption tests whether it is
         * blank.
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
         * Every getIntOption call raises this. DecodeSetMediaTask and DecodeSetMediaRunnable stop
         * when their requestId no longer matches it.
         */
        int requestCounter = 0;

        public RtspDecodeAndIjkPlayer(SurfaceView sv, Context context) {
            super(sv, context);
            livePlayer = new RtspDirectMediaPlayer(sv, context);
            playbackPlayer = new MediaPlayerWrapper(sv, context);
            initPlaybackPlayer();
            playbackPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // An error of this first player rebuilds playbackPlayer and reloads currentUrl;
                    // the rebuilt one reports its own errors (266). Returning true marks it handled.
                    retryWithSoftDecode();
                    return true;
                }
            });

            if (proxyEnabled) {
                proxyServer = new LocalProxyServer();
                proxyServer.init();
                proxyServer.start();
            }
        }

        /**
         * Set-up shared by each new playback player: autoplay on, and completion reported through
         * onStateChanged. The constructor and switchToSoftDecode call it right after building the
         * player.
         */
        private void initPlaybackPlayer() {
            playbackPlayer.setAutoPlay(true);
            playbackPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onStateChanged();
                }
            });
        }

        /**
         * Loads mrl into the player that isLive selects; playType and autoPlay are only passed
         * through. The getIntOption and DecodeSetMediaRunnable paths call this while holding the
         * player's lock.
         */
        void setMediaSource(String mrl, int playType, Boolean autoPlay) {
            if (isLive) {
                // Nothing clears this afterwards. After a live load of a non-blank URL,
                // getIntOption therefore sends every request through DecodeSetMediaTask.
                lastUrl = mrl;
                livePlayer.getIntOption(mrl, playType);
            } else {
                currentUrl = mrl;
                if (!mrl.startsWith(httpScheme)) {
                    mrl = "http://" + host + "/" + mrl;
                    currentUrl = mrl;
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
         * Gives the old playback player play(), builds a new MediaPlayerWrapper on the same
         * surface and context, configures it and prepares it. soft is only logged. prepare()
         * reaches the new player only while isLive is false.
         */
        private void switchToSoftDecode(boolean soft) {
            VLog.v("RtspDecodAndIjkPlayerLib", "playback switch to softdecode?" + soft);
            playbackPlayer.play();
            playbackPlayer = new MediaPlayerWrapper(surfaceView, context);
            initPlaybackPlayer();
            // it lays the surface out with the settings the first one was given
            giveLayoutTo(playbackPlayer);
            // Hiding and reshowing the view makes Android recreate the surface around prepare().
            surfaceView.setVisibility(View.GONE);
            prepare();
            surfaceView.setVisibility(View.VISIBLE);
        }

        /**
         * Sets PlayerConfig.useAudio and swaps the player first, so that setMediaSource reaches
         * the new one. It then reloads currentUrl with playType 1 and autoPlay false, and
         * currentUrl is proxied afresh. This runs without the lock and leaves requestCounter
         * unchanged.
         */
        private void retryWithSoftDecode() {
            PlayerConfig.useAudio = true;
            switchToSoftDecode(true);
            try {
                setMediaSource(currentUrl, 1, false);
            } catch (PlayerException pe) {
                VLog.e("RtspDecodAndIjkPlayerLib", pe);
            }
        }

        @Override
        public int getIntOption(String mrl, int playType) {
            return getIntOption(mrl, playType, true);
        }

        @Override
        public synchronized int getIntOption(final String mrl, final int playType, final boolean autoPlay) {
            final int requestId = ++requestCounter;
            VLog.v("RtspDecodAndIjkPlayerLib", "set media:" + mrl + ",is live:" + isLive + ",playType:" + playType);
            final boolean live = playType == 0;

            // Example: in live mode with lastUrl empty, playType 0 loads here. Once a live URL has
            // been loaded, even another playType 0 call goes to DecodeSetMediaTask.
            if (isLive == live && TextUtils.isEmpty(lastUrl.trim())) {
                // For a playback-to-playback load, this refreshes the cache list, calls play() on
                // the current player and waits 100 ms while holding the lock.
                if (!isLive) {
                    if (proxyEnabled) {
                        CacheManager.getInstance().setFiles(mediaList);
                        CacheManager.getInstance().clearCache();
                    }
                    playbackPlayer.play();
                    VThreadUtil.sleep(100);
                }
                setMediaSource(mrl, playType, autoPlay);
            } else {
                // If a newer call arrives before this task completes, the task's stages return
                // early.
                VasyncTaskUtil.asyncTaskExec(new DecodeSetMediaTask(this, requestId, live, mrl, playType, autoPlay));
            }
            return 0;
        }

        /**
         * The completion listener set in initPlaybackPlayer calls this. It sends the direct URL's
         * file name under the key url as EventHandler event 4098.
         */
        @Override
        public void onStateChanged() {
            Bundle data = new Bundle();
            String fileName = FileUtils.getFileName(currentUrl);
            data.putString("url", fileName);
            VLog.v("RtspDecodAndIjkPlayerLib", "the url is end ,switch next,cur is:" + fileName);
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
         * setMediaSource reads host at load time, so a change affects only later loads.
         */
        @Override
        public void onMessage(String host) {
            this.host = host;
        }

        /**
         * The list is kept until a same-mode playback request passes it to CacheManager.setFiles.
         */
        @Override
        public void onItemsChanged(List<? extends PlaybackState> mediaItems) {
            this.mediaList = mediaItems;
        }

        /**
         * Forwarded only when playbackPlayer is a MediaPlayerWrapper.
         */
        @Override
        public void setPrepared(boolean prepared) {
            if (playbackPlayer != null && playbackPlayer instanceof MediaPlayerWrapper) {
                ((MediaPlayerWrapper) playbackPlayer).setPrepared(prepared);
            }
        }

        /**
         * Calls play() on both players whatever the mode. It then stops and clears the proxy and
         * sets state to PLAYER_END.
         */
        @Override
        public void play() {
            livePlayer.play();
            playbackPlayer.play();
            if (proxyServer != null) {
                proxyServer.stop();
                proxyServer = null;
            }
            state = PlayerState.PLAYER_END;
        }

        /**
         * Layout setters like this reach both players, so the one selected after a mode switch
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
         * Dispatches by isLive, as do the state, size, prepare and playing methods below.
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
         * Buffer size and frame rate go only to playbackPlayer, and preview frame rate only to
         * livePlayer, whatever the mode.
         */
        @Override
        public void setBufferSize(int size) {
            if (playbackPlayer != null) {
                playbackPlayer.setBufferSize(size);
            }
        }

        /**
         * Buffer percent, volume and balance come only from a MediaPlayerWrapper playbackPlayer
         * and are 0 otherwise.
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
        public int getFrameRate() {
            if (playbackPlayer != null) {
                return playbackPlayer.getFrameRate();
            }
            return 0;
        }

        @Override
        public void setFrameRate(int frameRate) {
            if (playbackPlayer != null) {
                playbackPlayer.setFrameRate(frameRate);
            }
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
        public void setPreviewFrameRate(int previewFrameRate) {
            if (livePlayer != null) {
                livePlayer.setPreviewFrameRate(previewFrameRate);
            }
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
         * Only the player that isLive selects is stopped.
         */
        @Override
        public void stop() {
            VLog.v("RtspDecodAndIjkPlayerLib", "lib pause");
            if (!isLive) {
                playbackPlayer.stop();
            } else {
                livePlayer.stop();
            }
            state = PlayerState.PLAYER_PAUSE;
        }

        /**
         * Only the player that isLive selects is called.
         */
        @Override
        public void pause() {
            VLog.v("RtspDecodAndIjkPlayerLib", "lib play");
            if (!isLive) {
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
            if (isLive) {
                VLog.v("RtspDecodAndIjkPlayerLib", "stop livePlayer");
                livePlayer.release();
            } else {
                VLog.v("RtspDecodAndIjkPlayerLib", "stop playbackPlayer");
                playbackPlayer.release();
            }
            state = PlayerState.PLAYER_STOP;
        }
    }
