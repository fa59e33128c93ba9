/*
 * Switches RtspDecodeAndIjkPlayer between live and playback mode in stages. doInBackground stops
 * the player of the current mode and detaches both players' surface callbacks. onPostExecute then
 * runs on the main thread: it sets isLive, prepares again behind a hidden surface, and hands the
 * load to DecodeSetMediaRunnable on VThreadPool. Every stage compares requestId with
 * player.requestCounter, so only the newest request takes effect.
 */
package app.player;

import android.os.AsyncTask;
import android.view.View;

import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.sdk.utils.VThreadUtil;

import media.cache.CacheManager;

class DecodeSetMediaTask extends AsyncTask<Object, Void, Void> {
    final RtspDecodeAndIjkPlayer player;
    /**
     * This is the value of requestCounter when the request was made. Any later getIntOption call
     * makes the two differ.
     */
    final int requestId;
    final boolean live;
    final String url;
    final int playType;
    final boolean autoPlay;

    DecodeSetMediaTask(RtspDecodeAndIjkPlayer player, int requestId, boolean live, String url, int playType, boolean autoPlay) {
        this.player = player;
        this.requestId = requestId;
        this.live = live;
        this.url = url;
        this.playType = playType;
        this.autoPlay = autoPlay;
    }

    protected Void runInBackground(Object... params) {
        // a newer request has superseded this one
        if (requestId != player.requestCounter) return null;
        // player.isLive still holds the old mode here. It changes only in applyResult.
        if (player.isLive) {
            player.livePlayer.play();
            // wait until the live decoder has shut down
            if (player.livePlayer.decoderHandle != null) {
                while (player.livePlayer.decoderHandle.isStartDecoder) {
                    VLog.v("RtspDecodAndIjkPlayerLib", "isStartDecoder false");
                    VThreadUtil.sleep(200);
                }
            }
            VThreadUtil.sleep(200);
        } else {
            if (player.proxyEnabled)
                CacheManager.getInstance().clearCache();
            player.playbackPlayer.play();
        }

        // Either player's surfaceView or holder may be null, so each is checked before its
        // callback is removed.
        if (player.livePlayer.surfaceView != null && player.livePlayer.surfaceView.getHolder() != null)
            player.livePlayer.surfaceView.getHolder().removeCallback(player.livePlayer.surfaceCallback);
        if (player.playbackPlayer.surfaceView != null && player.playbackPlayer.surfaceView.getHolder() != null)
            player.playbackPlayer.surfaceView.getHolder().removeCallback(player.playbackPlayer.surfaceCallback);
        return null;
    }

    protected void applyResult(Void result) {
        if (requestId != player.requestCounter) return;
        // isLive is set before prepare() because prepare() dispatches to the player of the new
        // mode.
        player.isLive = live;
        // Hiding and reshowing the SurfaceView makes Android destroy and recreate its surface
        // around prepare().
        if (player.surfaceView != null)
            player.surfaceView.setVisibility(View.GONE);
        player.prepare();
        if (player.surfaceView != null)
            player.surfaceView.setVisibility(View.VISIBLE);

        VThreadPool.start(new DecodeSetMediaRunnable(this, "set_media"));
    }

    @Override
    protected Void doInBackground(Object... params) {
        return runInBackground(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        applyResult(result);
    }

}
