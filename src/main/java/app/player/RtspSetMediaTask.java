/*
 * Switches RtspAndIjkPlayer between live and playback mode. In the background it stops the
 * playback player if playback mode is active and detaches both players' surface callbacks. Back on
 * the main thread it sets isLive, prepares again behind a hidden surface, and passes the load to
 * RtspSetMediaRunnable. Each stage returns early once requestCounter has moved past requestId.
 */
package app.player;

import android.os.AsyncTask;
import android.view.View;

import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadPool;

import media.cache.CacheManager;

    class RtspSetMediaTask extends AsyncTask<Object, Void, Void> {
        final RtspAndIjkPlayer player;
        final int requestId;
        final boolean live;
        final String url;
        final int playType;
        final boolean autoPlay;

        RtspSetMediaTask(RtspAndIjkPlayer player, int requestId, boolean live, String url, int playType, boolean autoPlay) {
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
                VLog.v("RtspAndIjkPlayerLib", "player --curIsLive " + player.isLive);
                // player.isLive still holds the old mode. Only the playback branch calls anything
                // here.
                if (!player.isLive) {
                    if (player.proxyEnabled)
                        CacheManager.getInstance().clearCache();
                    player.playbackPlayer.play();
                }

                // Neither surfaceView nor its holder is null-checked, so both players must have a
                // surface attached.
                player.livePlayer.surfaceView.getHolder().removeCallback(player.livePlayer.surfaceCallback);
                player.playbackPlayer.surfaceView.getHolder().removeCallback(player.playbackPlayer.surfaceCallback);
                return null;
            }

            protected void applyResult(Void result) {
                if (requestId != player.requestCounter) return;
                // isLive changes only here, and before prepare(), which dispatches on it. Hiding
                // and reshowing the view makes Android recreate the surface around prepare().
                player.isLive = live;
                player.surfaceView.setVisibility(View.GONE);
                player.prepare();
                player.surfaceView.setVisibility(View.VISIBLE);

                VThreadPool.start(new RtspSetMediaRunnable(this, "set_media"));
            }

            @Override
            protected Void doInBackground (Object... params){
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute (Void result){
                applyResult(result);
            }

        }
