// Stand-in for the cloud's update service (part of the vendor's cloud, which can't be had): the
// app posts its own and its cameras' models and versions, and gets back, for each model with a
// newer release here, that release (its package's path, size and MD5, and the time the camera
// takes to apply it); the packages themselves are served under /file/update/. A package starts
// with the line "FW <version>", which the camera stand-in reads when it applies it.
package standin.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

public class CloudUpdates {
    /** error_code of a check while the update service is paused. */
    public static final int ERR_PAUSED = 1002;

    public static final class Release {
        public final String model;
        public final String version;
        public final byte[] bytes;
        /** Seconds the camera takes to apply the package and restart. */
        public long applySeconds = 1;

        Release(String model, String version, int size) {
            this.model = model;
            this.version = version;
            byte[] head = ("FW " + version + "\n").getBytes(StandardCharsets.UTF_8);
            bytes = new byte[Math.max(size, head.length)];
            System.arraycopy(head, 0, bytes, 0, head.length);
            for (int i = head.length; i < bytes.length; i++) {
                bytes[i] = (byte) (i * 7);
            }
        }

        String fileName() {
            return model.replaceAll("[^A-Za-z0-9]", "_") + "_" + version + ".bin";
        }
    }

    public final Map<String, Release> releases = new LinkedHashMap<>();
    public boolean paused;

    /** A newer package for this model, size bytes long. */
    public Release publish(String model, String version, int size) {
        Release r = new Release(model, version, size);
        releases.put(model.toLowerCase(), r);
        return r;
    }

    /** The answer to POST /api/update/check: {"error_code":0,"data":[release, ...]}. */
    String check(String body, String prefix) throws Exception {
        if (paused) {
            return new JSONObject().put("error_code", ERR_PAUSED).toString();
        }
        JSONArray asked = new JSONObject(body).optJSONArray("data");
        JSONArray data = new JSONArray();
        for (int i = 0; asked != null && i < asked.length(); i++) {
            Release r = releases.get(asked.getJSONObject(i).optString("model").toLowerCase());
            if (r != null) {
                data.put(json(r, prefix));
            }
        }
        return new JSONObject().put("error_code", 0).put("data", data).toString();
    }

    /** The bytes of /file/update/<name>, or null. */
    byte[] file(String name) {
        for (Release r : releases.values()) {
            if (r.fileName().equals(name)) {
                return r.bytes;
            }
        }
        return null;
    }

    private static JSONObject json(Release r, String prefix) throws Exception {
        JSONObject o = new JSONObject().put("model", r.model).put("version", r.version)
                .put("bigPath", prefix + "/file/update/" + r.fileName()).put("bigSize", r.bytes.length)
                .put("bigMd5", md5(r.bytes)).put("bigTime", r.applySeconds)
                .put("bigSmallSplit", "").put("smallPath", "").put("smallSize", 0).put("smallMd5", "")
                .put("smallTime", 0).put("suggest", 1);
        String desc = "Version " + r.version;
        for (String k : new String[]{"desc", "descEn", "descFr", "descCn", "descTw", "descIt", "descPt", "descEs", "descRu", "descDe"}) {
            o.put(k, desc);
        }
        return o;
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
