// Stand-in for the app's native-backed video resampler (com.bririrex.app.sdk.utils.video.mc): the
// switches the player settings and the share screen set, and the progress listener of its jobs.
package com.bririrex.app.sdk.utils.video.mc;

import android.net.Uri;

public class VideoResampler {
    public static boolean VERBOSE;
    public static boolean isForceEncoderH264;

    public interface VideoResamplerListener {
        void onStart(Uri uri);

        void onProgress(Uri uri, int progress);

        void onPorgressDetail(Uri uri, int progress, long presentationTime, long duration);

        void onEncodeEx(Uri uri, String msg, String bitrate);

        void onError(Uri uri);

        void onFinish(Uri uri);

        void onInterrupt(Uri uri);
    }
}
