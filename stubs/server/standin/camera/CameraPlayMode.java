// Stand-in for the dash camera (not part of the app): whether it streams live video or plays back
// its recordings, as the live view switches and asks it.
package standin.camera;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraPlayMode {
    /** "live" or "playback". */
    public String mode = "live";
    /** The recording time playback started at (seconds), when in playback. */
    public String playtime = "";
    public int switches;

    /** The reply data of a play-mode command, or null for another command. */
    public synchronized JSONObject answer(String cmd, JSONObject in) throws JSONException {
        switch (cmd) {
            case "APP_PlaybackLiveSwitch":
                mode = "playback".equals(in.optString("switch")) ? "playback" : "live";
                playtime = in.optString("playtime");
                switches++;
                return new JSONObject();
            case "API_PlayModeQuery":
                return new JSONObject().put("playmode", mode).put("stream_type", 1).put("frmrate", 30);
            default:
                return null;
        }
    }
}
