package standin.dvr;

import android.content.Context;

import com.bririrex.app.sdk.utils.video.VideoLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the module's native video-editing libraries (libyqffmpeg, libyqvideo_crop, not in
 * the project), as a Robolectric shadow of their Java bridge YQMediaCrop: loads no library, and
 * runs an ffmpeg trim command line (-ss start -to end -i input ... output, times as [hh:]mm:ss)
 * by cutting that span of the input into the output with the app's own video library stand-in
 * (VideoLib, a remux through the phone's media framework). Reports the finished state (2) or,
 * when the cut fails, the error state (3).
 */
@Implements(className = "com.lornenex.app.lib.media.crop.YQMediaCrop")
public class ShadowYQMediaCrop {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void native_setup(Context context) {
    }

    @Implementation
    protected int runFFmpegCmd(String[] cmd) {
        List<String> args = Arrays.asList(cmd);
        try {
            float start = seconds(args.get(args.indexOf("-ss") + 1));
            float end = seconds(args.get(args.indexOf("-to") + 1));
            String input = args.get(args.indexOf("-i") + 1);
            return VideoLib.getInstance().splitVideo(start, end - start, input, cmd[cmd.length - 1]) == 0 ? 2 : 3;
        } catch (RuntimeException e) {
            return 3;
        }
    }

    /** Seconds of a time written as [hh:]mm:ss. */
    private static float seconds(String time) {
        float s = 0;
        for (String part : time.split(":")) {
            s = s * 60 + Float.parseFloat(part);
        }
        return s;
    }

    @Implementation
    protected void cancelTask(int state) {
    }
}
