/*
 * Maps a mode type to a player implementation: 2, 3, 4, 6, 7, 8 and 9 each build a different
 * player on the given surface, and any other value returns null, so callers must check the result.
 * Only modes 3, 6 and 7 receive the software decode flag.
 */
package app.player;

import android.content.Context;
import android.view.SurfaceView;

public class PlayerFactory2 {
    public static AbsMediaPlayer createPlayer(SurfaceView surfaceView,Context context,int modeType,boolean softwaredecode) {
        AbsMediaPlayer player = null;
        switch (modeType) {
        case 2:
            player = new MediaPlayerWrapper(surfaceView,context);
            break;
        case 3:
            player = new TcpDirectMediaPlayer(surfaceView, context,softwaredecode);
            break;
        case 4:
            player = new NativePlayer(surfaceView, context);
            break;

        case 6:
            player = new TcpMediaPlayer(surfaceView, context,softwaredecode);
            break;
        case 7:
            player = new TcpIjkPlayer(surfaceView, context,softwaredecode);
            break;
        case 8:
            player = new RtspAndIjkPlayer(surfaceView, context);
            break;
        case 9:
            player = new RtspDecodeAndIjkPlayer(surfaceView, context);
            break;
        default:
            break;
        }
        return player;
    }
}
