package com.lornenex.app.lib.player.view;

import android.view.Surface;

/**
 * Told when the player's surface appears, changes size or goes away.
 */
public interface SurfaceListener {
    void onSurfaceAvailable(Surface surface);

    void onSurfaceSizeChanged(Surface surface, int width, int height);

    boolean onSurfaceDestroyed(Surface surface);
}
