// Stand-in for the cloud's drive-track service (not part of the app): the user's drives as the
// cloud keeps them, the totals and day scores it works out from them, the grade rules, and deletes.
package standin.cloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CloudTracks {
    /** One drive: start (ms), seconds, metres, events and score. */
    public static class Drive {
        public long id;
        public long createTime;
        public long totalTime;
        public long totalMileage;
        public int accelerationNum;
        public int brakesNum;
        public int turnNum;
        public int score;
    }

    public final List<Drive> drives = new ArrayList<>();

    public synchronized Drive addDrive(long createTime, long seconds, long metres, int score) {
        Drive d = new Drive();
        d.id = drives.size() + 1;
        d.createTime = createTime;
        d.totalTime = seconds;
        d.totalMileage = metres;
        d.score = score;
        d.brakesNum = score < 80 ? 2 : 0;
        drives.add(d);
        return d;
    }

    /** The reply body for a track call, or null for a path that is not one. */
    synchronized String answer(String method, String path, JSONObject in) throws JSONException {
        if (path.equals("/api/track/total")) {
            return total(in.optLong("startTime", -1), in.optLong("endTime", -1)).toString();
        }
        if (path.equals("/api/track/month")) {
            return month(in.optLong("startTime"), in.optLong("endTime")).toString();
        }
        if (path.equals("/api/track/list")) {
            JSONArray list = new JSONArray();
            for (int i = drives.size() - 1; i >= 0 && list.length() < in.optInt("pageSize", 10); i--) {
                Drive d = drives.get(i);
                list.put(new JSONObject().put("id", d.id).put("createTime", d.createTime).put("totalTime", d.totalTime)
                        .put("totalMileage", d.totalMileage).put("score", d.score));
            }
            return list.toString();
        }
        if (path.equals("/api/track/grade")) {
            return new JSONArray().put(new JSONObject().put("type", 5).put("score", 1))
                    .put(new JSONObject().put("type", 6).put("score", 2)).toString();
        }
        if (path.matches("/api/track/delete(/\\d+)?")) {
            JSONArray ids = in.optJSONArray("trackIdList");
            for (int i = drives.size() - 1; i >= 0; i--) {
                long id = drives.get(i).id;
                boolean listed = false;
                for (int j = 0; ids != null && j < ids.length(); j++) {
                    listed |= ids.getLong(j) == id;
                }
                if (listed || path.endsWith("/" + id)) {
                    drives.remove(i);
                }
            }
            return "{}";
        }
        return null;
    }

    /** Totals of the drives starting in [start, end]; -1 leaves that side open. */
    private JSONObject total(long start, long end) throws JSONException {
        long time = 0, metres = 0, acc = 0, brakes = 0, turns = 0, scores = 0;
        int n = 0;
        for (Drive d : drives) {
            if ((start >= 0 && d.createTime < start) || (end >= 0 && d.createTime > end)) continue;
            time += d.totalTime;
            metres += d.totalMileage;
            acc += d.accelerationNum;
            brakes += d.brakesNum;
            turns += d.turnNum;
            scores += d.score;
            n++;
        }
        int score = n == 0 ? 0 : (int) (scores / n);
        return new JSONObject().put("startTime", start).put("endTime", end).put("totalTime", time)
                .put("totalMileage", metres).put("totalAccelerationNum", acc).put("totalBrakesNum", brakes)
                .put("totalTurnNum", turns).put("driveScore", score).put("sensorStatus", 1)
                .put("driveComment", n == 0 ? "" : score >= 80 ? "Smooth driving" : "Brake more gently");
    }

    /** The best score of each day with drives in [start, end). */
    private JSONObject month(long start, long end) throws JSONException {
        JSONArray days = new JSONArray();
        for (Drive d : drives) {
            if (d.createTime < start || d.createTime >= end) continue;
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(d.createTime);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            JSONObject day = null;
            for (int i = 0; i < days.length(); i++) {
                if (days.getJSONObject(i).getLong("time") == c.getTimeInMillis()) day = days.getJSONObject(i);
            }
            if (day == null) {
                days.put(new JSONObject().put("time", c.getTimeInMillis()).put("score", d.score));
            } else if (d.score > day.getInt("score")) {
                day.put("score", d.score);
            }
        }
        return new JSONObject().put("data", days);
    }
}
