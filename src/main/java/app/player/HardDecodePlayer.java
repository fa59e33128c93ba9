package app.player;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Live RTSP player whose decoder renders straight into the SurfaceView's Surface instead of
 * handing out bitmaps to draw.
 */
public class HardDecodePlayer extends RtspDirectMediaPlayer {

    public HardDecodePlayer(SurfaceView surfaceView, Context context) {
        super(surfaceView, context);
    }

    @Override
    public void prepare() {
        super.prepare();
        decoderHandle.setSurface(surfaceView.getHolder().getSurface());
    }
}
