// Stand-in for org.videolan.libvlc.Util of the old libVLC Android API, which no served artifact
// carries: the two platform-version checks the app calls.
package org.videolan.libvlc;

import android.os.Build;

public class Util {
    public static boolean isICSOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isJelly_Bean_Mr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
}
