/*
 * Holds process-wide static player settings: integer limits and a decode error code, temp and
 * cache directory paths, and boolean switches read by other classes. The verbose and
 * temp-directory setters also push the new value into the video library classes, so those classes
 * and this one hold the same setting.
 */
package app.player;

import android.os.Environment;

import com.bririrex.app.sdk.utils.video.VideoLib;
import com.bririrex.app.sdk.utils.video.mc.VideoResampler;

public class PlayerConfig {

    /**
     * Each of these three ints starts at -1; the TCP player sets decodeErrorCode to 0 when a
     * hardware-decode start fails before its decode thread exists.
     */
    public static int cacheSize = -1;
    public static int threadCount = -1;
    public static int decodeErrorCode = -1;
    private static String tmpDir = Environment.getExternalStorageDirectory()
            .getAbsolutePath()+"/Android/data/com.bririrex.vcameraclient/tmp/";
    /**
     * cacheDir is built once from the initial tmpDir; setTmpDir does not rebuild it, so it keeps
     * its old prefix unless setCacheDir is also called.
     */
    private static String cacheDir = tmpDir+"cache/";

    public static boolean logEnabled = false, useSoftDecode = false,
            enableTimerLog = false, useTcp = false, useAudio = false,
            logInit = false, dropFrames = false,useNewClient=false,useRtsp=false;
    private static boolean verbose = true;

    /**
     * @return the cacheDir
     */
    public static String getCacheDir() {
        return cacheDir;
    }

    /**
     * @param cacheDir
     *            the cacheDir to set
     */
    public static void setCacheDir(String cacheDir) {
        PlayerConfig.cacheDir = cacheDir;
    }

    /**
     * VideoLib logging and VideoResampler verbosity are set to the same value as the local flag.
     */
    public static void setVerbose(boolean v) {
        verbose = v;
        VideoLib.isShowLog = v;
        VideoResampler.VERBOSE = v;
    }

    public static void setTmpDir(String dir) {
        tmpDir = dir;
        VideoLib.updateTemPath(dir);
    }
}
