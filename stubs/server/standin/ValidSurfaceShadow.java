// The phone's display for the players (the host's part, shared by the start command and the tests):
// a SurfaceView whose surface is valid, as a phone's is once the view is on screen.
package standin;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * A SurfaceView whose holder hands out a valid Surface, as a device's does; Robolectric's own
 * holder has none, and the players draw only on a valid one.
 */
@Implements(SurfaceView.class)
public class ValidSurfaceShadow extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface(new SurfaceTexture(false));

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
