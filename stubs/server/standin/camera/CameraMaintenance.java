// Stand-in for the dash camera's upkeep commands (a device, not part of the app): its Wi-Fi name
// and password (API_AuthModify) and the restarts of its Wi-Fi and of itself, and the firmware
// update: the MD5 the app announces (API_UpdFileMd5), then the package it POSTs to /UploadFile as
// multipart form data, which the camera checks against that MD5 and applies (the package's first
// line, "FW <version>", becomes its version) before it restarts.
package standin.camera;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

public class CameraMaintenance {
    private final CameraState state;
    public String wifiSsid = "GHAC_DVR_0001";
    public String wifiPassword = "12345678";
    public int wifiRestarts;
    public int reboots;
    /** The MD5 the app announced for the next package, or null. */
    public String announcedMd5;
    /** The last package the camera took, or null. */
    public File received;

    CameraMaintenance(CameraState state) {
        this.state = state;
    }

    /** A reply's data for the commands here, or null for a command that is not one of them. */
    JSONObject answer(String cmd, JSONObject in) throws JSONException {
        switch (cmd) {
            case "API_AuthModify":
                wifiSsid = in.optString("username", wifiSsid);
                wifiPassword = in.optString("password", wifiPassword);
                return new JSONObject();
            case "API_RestartWifi":
                wifiRestarts++;
                return new JSONObject();
            case "API_Reboot":
                restart();
                return new JSONObject();
            case "API_UpdFileMd5":
                announcedMd5 = in.optString("md5");
                return new JSONObject();
            default:
                return null;
        }
    }

    /** A POST /UploadFile body; true when the package was whole and is now applied. */
    synchronized boolean upload(byte[] body, String contentType) throws IOException {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return false;
        }
        byte[] delimiter = ("--" + contentType.substring(b + 9).trim()).getBytes(StandardCharsets.US_ASCII);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), indexOf(body, delimiter, 0));
        int end = indexOf(body, ("\r\n" + new String(delimiter, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII), start);
        if (start < 0 || end < 0) {
            return false;
        }
        byte[] pkg = Arrays.copyOfRange(body, start + 4, end);
        if (announcedMd5 == null || !announcedMd5.equalsIgnoreCase(md5(pkg))) {
            return false;
        }
        received = new File(state.sdDir.getParentFile(), "upload.bin");
        try (FileOutputStream out = new FileOutputStream(received)) {
            out.write(pkg);
        }
        String first = new String(pkg, StandardCharsets.UTF_8).split("\n", 2)[0];
        if (first.startsWith("FW ")) {
            state.version = first.substring(3).trim();
        }
        announcedMd5 = null;
        restart();
        return true;
    }

    /** The camera restarts: every session ends. */
    private void restart() {
        reboots++;
        state.dropSessions();
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) {
            return -1;
        }
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
