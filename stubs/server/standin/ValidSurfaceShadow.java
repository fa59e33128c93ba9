// The phone's display for the players (the host's part, shared by the start command and the tests):
// a SurfaceView whose surface is valid, as a phone's is once the view is on screen, follows the
// view's size (telling the holder's callbacks), and shows in its place the last picture a player
// posted to it.
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * A SurfaceView whose holder hands out a valid Surface, as a device's does; Robolectric's own
 * holder has none, and the players draw only on a valid one. A canvas locked on it draws on a
 * picture of the view's size, which the view shows once it is posted.
 */
@Implements(SurfaceView.class)
public class ValidSurfaceShadow extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    /** The picture posted last (shown) and the one a player draws on. */
    private Bitmap shown, drawing;
    private boolean following;
    private ImageReader reader;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = validSurface();

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            int w = view.getWidth(), h = view.getHeight();
            if (w <= 0 || h <= 0) {
                return null;
            }
            if (drawing == null || drawing.getWidth() != w || drawing.getHeight() != h) {
                drawing = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(drawing);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (ValidSurfaceShadow.this) {
                Bitmap posted = drawing;
                drawing = shown;
                shown = posted;
            }
        }
    };

    /** Under native graphics a SurfaceTexture gives no valid surface; an image reader's is one. */
    private Surface validSurface() {
        Surface surface = new Surface(new SurfaceTexture(false));
        if (!surface.isValid()) {
            reader = ImageReader.newInstance(16, 16, PixelFormat.RGBA_8888, 2);
            surface = reader.getSurface();
        }
        return surface;
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        if (!following) {
            following = true;
            view.addOnLayoutChangeListener(this::laidOut);
        }
        return holder;
    }

    /** The surface takes the view's new size: it is created with the first, and changed. */
    private void laidOut(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        if (r - l == oldR - oldL && b - t == oldB - oldT || r <= l || b <= t) {
            return;
        }
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (oldR <= oldL || oldB <= oldT) {
                callback.surfaceCreated(holder);
            }
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, r - l, b - t);
        }
    }

    /** The screen shows the surface's picture where the view is (under the views drawn after it). */
    @Implementation
    protected synchronized void dispatchDraw(Canvas canvas) {
        if (shown != null) {
            canvas.drawBitmap(shown, 0, 0, null);
        }
    }
}
