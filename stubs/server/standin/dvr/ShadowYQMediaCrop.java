package standin.dvr;

import android.content.Context;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the module's native video-editing libraries (libyqffmpeg, libyqvideo_crop, not in
 * the project), as a Robolectric shadow of their Java bridge YQMediaCrop: loads no library, and
 * runs an ffmpeg command line by copying its input (-i) to its output (the last argument), with
 * no decoder to cut the stream. Reports the finished state (2) or, when the copy fails, the error
 * state (3).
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
        String input = null;
        for (int i = 0; i < cmd.length - 1; i++) {
            if ("-i".equals(cmd[i])) {
                input = cmd[i + 1];
            }
        }
        try {
            Files.copy(Paths.get(input), Paths.get(cmd[cmd.length - 1]), StandardCopyOption.REPLACE_EXISTING);
            return 2;
        } catch (IOException | RuntimeException e) {
            return 3;
        }
    }

    @Implementation
    protected void cancelTask(int state) {
    }
}
