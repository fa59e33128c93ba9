// Stand-in for the renamed copy of ijkplayer's IMediaPlayer (ddpai.tv.danmaku.ijk.media.player),
// which no registry serves: the player type and the two listeners the app sets on it.
package ddpai.tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
