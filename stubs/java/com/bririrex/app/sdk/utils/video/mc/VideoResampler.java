// Stand-in for the app's native-backed video resampler (com.bririrex.app.sdk.utils.video.mc): the
// log switch the player settings set.
package com.bririrex.app.sdk.utils.video.mc;

public class VideoResampler {
    public static boolean VERBOSE;
}
