// Stand-in for the app's native H.264 decoder library (com.bririrex.app.sdk.utils.decoder): a decoded
// picture waiting to be drawn; the player sets isFree once it has drawn it.
package com.bririrex.app.sdk.utils.decoder;

import android.graphics.Bitmap;

public class CacheBitmap {
    public Bitmap bitmap;
    public long dts;
    public boolean isFree = true;
}
