// Stand-in for ijkplayer's IjkMediaPlayer (not served; native): only the log level constant used.
package tv.danmaku.ijk.media.player;

public class IjkMediaPlayer {
    public static final int IJK_LOG_ERROR = 6;
}
