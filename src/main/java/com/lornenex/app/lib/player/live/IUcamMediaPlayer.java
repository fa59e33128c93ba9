package com.lornenex.app.lib.player.live;

/**
 * The live player's listeners: preparing, prepared, playing, error and stop.
 */
public interface IUcamMediaPlayer {
    interface OnPreparingListener {
        void onPreparing();
    }

    interface OnPreparedListener {
        void onPrepared();
    }

    interface OnPlayingListener {
        void onPlaying();
    }

    interface OnErrorListener {
        void onError(int what, int extra, String msg);
    }

    interface OnStopListener {
        void onPlayStop();
    }
}
